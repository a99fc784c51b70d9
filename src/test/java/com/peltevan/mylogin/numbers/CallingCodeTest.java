/*
 * Checks the calling code picker reached from the SMS form: it lists the countries, its search
 * narrows them to one, and tapping that match returns to the SMS form with the code and country
 * filled in.
 */
package com.peltevan.mylogin.numbers;

import static com.peltevan.mylogin.NumbersTestSupport.click;
import static com.peltevan.mylogin.NumbersTestSupport.rows;
import static com.peltevan.mylogin.NumbersTestSupport.screen;
import static com.peltevan.mylogin.NumbersTestSupport.signIn;
import static com.peltevan.mylogin.NumbersTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.common.SMSFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** N11: the calling code picker, opened from the SMS screen, with search; the pick comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class CallingCodeTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
        // Singleton's global string is shared state that outlives the activity, so it is set back
        // to "Unknown" after each test.
        Singleton.getInstance().setGblStr("Unknown");
    }

    @Test
    public void pickACallingCodeForAnSms() throws Exception {
        TabHomeActivity home = signIn();
        click(home.settingsFragment, R.id.btn_sms);
        click(screen(home, SMSFragment.class), R.id.prefix);
        CountrycodelistFragment codes = screen(home, CountrycodelistFragment.class);
        // The code list is read at a count of 200 rows and must include the United States line.
        assertTrue(rows(codes, 200).contains("+1 United States (US)"));

        // The search icon is clicked before the text is set; "kingdom" then leaves only the United
        // Kingdom row.
        click(codes, R.id.ivSearchIcon);
        ((EditText) codes.getView().findViewById(R.id.etSearchContacts)).setText("kingdom");
        assertEquals(List.of("+44 United Kingdom (GB)"), rows(codes, 1));
        tap(codes, 0);

        // The pick came back through TabHomeActivity.sms_prefix (which the senders' list then clears).
        SMSFragment sms = screen(home, SMSFragment.class);
        assertEquals("+44", ((TextView) sms.getView().findViewById(R.id.prefix)).getText().toString());
        // The country name is shown with a leading space before it.
        assertEquals(" United Kingdom", ((TextView) sms.getView().findViewById(R.id.display_country)).getText().toString());
    }
}
