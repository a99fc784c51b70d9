package com.peltevan.mylogin.numbers;

import static com.peltevan.mylogin.NumbersTestSupport.click;
import static com.peltevan.mylogin.NumbersTestSupport.dialog;
import static com.peltevan.mylogin.NumbersTestSupport.press;
import static com.peltevan.mylogin.NumbersTestSupport.rows;
import static com.peltevan.mylogin.NumbersTestSupport.screen;
import static com.peltevan.mylogin.NumbersTestSupport.signIn;
import static com.peltevan.mylogin.NumbersTestSupport.tap;
import static com.peltevan.mylogin.NumbersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.settings.RingtoneListFragment;
import com.peltevan.mylogin.settings.VoicemailFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** N5: my numbers and a number's details, its switches, caller ID, cancelling it, and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class MyNumberTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
        Singleton.getInstance().setGblStr("Unknown");
    }

    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** The details of the demo number (row 0 of my numbers), once mynumber_info has filled them. */
    static MyNumberinfoFragment details(TabHomeActivity home) throws Exception {
        MyNumberinfoFragment info = screen(home, MyNumberinfoFragment.class);
        waitFor(() -> text(info, R.id.expiry_date).startsWith("2026"));
        return info;
    }

    static MyNumberinfoFragment open(TabHomeActivity home) throws Exception {
        click(home.settingsFragment, R.id.line_phone_number);
        return again(home);
    }

    /** From my numbers, once listed, the demo number's details. */
    private static MyNumberinfoFragment again(TabHomeActivity home) throws Exception {
        MyNumberlistFragment mine = screen(home, MyNumberlistFragment.class);
        rows(mine, 2);
        tap(mine, 0);
        return details(home);
    }

    /** Waits for the toast an action's reply shows. */
    static void toast(TabHomeActivity home, int text) throws InterruptedException {
        waitFor(() -> home.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks a row of the details and comes back from the screen it opens. */
    private static MyNumberinfoFragment visit(TabHomeActivity home, int row, Class<? extends Fragment> opens) throws Exception {
        click(details(home), row);
        screen(home, opens);
        home.onBackPressed();
        return details(home);
    }

    @Test
    public void myNumberDetailsAndActions() throws Exception {
        TabHomeActivity home = signIn();
        MyNumberinfoFragment info = open(home);
        assertEquals("14155550123", text(info, R.id.phone_number));
        assertTrue(text(info, R.id.current_status).startsWith(home.getString(R.string.usage_report)));
        assertTrue(text(info, R.id.monthly_fee).startsWith("$ 4.95"));
        assertTrue(text(info, R.id.sms_tone).startsWith("B " + home.getString(R.string.ringtone)));
        assertTrue(((Switch) info.getView().findViewById(R.id.receive_calls)).isChecked());
        assertEquals(home.getString(R.string.check_voice_mail), text(info, R.id.voicemail_text));

        visit(home, R.id.call_forwarding, CallforwardingFragment.class);
        visit(home, R.id.call_block, CallblockFragment.class);
        visit(home, R.id.expiry_date, MyNumberextendFragment.class);
        visit(home, R.id.voice_tone, RingtoneListFragment.class);
        info = visit(home, R.id.line_voicemail, VoicemailFragment.class);

        ((Switch) info.getView().findViewById(R.id.ringtone_calls)).setChecked(true);
        click(info, R.id.btn_save);
        toast(home, R.string.phone_number_update_return);
        JSONObject number = server.account("demo@example.com").getJSONArray("numbers").getJSONObject(0);
        assertEquals("Y", number.getString("ringtone_calls"));

        click(again(home), R.id.set_callerid);
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        toast(home, R.string.callerid_return);
        assertEquals("14155550123", server.account("demo@example.com").getString("callerid"));

        click(again(home), R.id.cancel_did);
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        // Back on my numbers, asked again: only the pending request is left.
        toast(home, R.string.remove_number_return);
        List<String> rows = rows(screen(home, MyNumberlistFragment.class), 1);
        assertFalse(rows.get(0).startsWith("14155550123"));
        assertEquals(0, server.account("demo@example.com").getJSONArray("numbers").length());
    }
}
