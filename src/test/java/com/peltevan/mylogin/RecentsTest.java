/*
 * Exercises the Recents tab against the demo account's call and message records on the API server.
 * Setup signs in and switches to page 2, the Recents tab. The tests read and tap its list, open a
 * record's CalldetailFragment, and drive its rows, caller menu and footer buttons. Server data is
 * edited directly through the account's cdr array, and a pull makes the app fetch it again. The
 * helpers at the end look up the detail list, its adapter and its footer on every call, because
 * the shown screen changes as tests go away and come back.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.common.ImageFragment;
import com.peltevan.mylogin.common.SMSFragment;
import com.peltevan.mylogin.contacts.ContactaddFragment;
import com.peltevan.mylogin.numbers.CallblockFragment;
import com.peltevan.mylogin.settings.VoicemailListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/** K8 and K9: the Recents tab and a record's detail screen with its actions. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    private ApiServer server;
    private TabHomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestApi.start();
        // Only the activity is kept; teardown needs nothing more to end SIP.
        home = KeypadTestSupport.signIn().get();
        home.selectPage(2);
    }

    @After
    public void tearDown() {
        KeypadTestSupport.endSip(home);
        TestApi.stop(server);
    }

    @Test
    public void recentsListRecordsNewestFirstAndPullRefreshes() throws Exception {
        ListView list = home.recentcallsFragment.getView().findViewById(R.id.list);
        // The demo account starts with five records.
        TestApi.waitFor(() -> list.getAdapter().getCount() == 5, 5000);
        assertEquals("Alice Brown", ((SettingsAdapter) list.getAdapter()).getItem(1).label);
        // The new SMS record goes at the end of the server's array, yet after the pull it shows at
        // row 0, newest first.
        cdr().put(new JSONObject().put("extra", "1006").put("cdr_type", "2").put("type", "sms").put("location", "incoming sms")
                .put("dest", "13105550199").put("destname", "Bob Stone").put("other", "14155550123").put("time", "2025-03-03T08:00:00Z")
                .put("duration", "Received").put("charge", "$0.00").put("addon", "new").put("voicemail", "no"));
        KeypadTestSupport.pull(home.recentcallsFragment.getView().findViewById(R.id.swipeContainer));
        TestApi.waitFor(() -> list.getAdapter().getCount() == 6, 5000);
        assertEquals("Bob Stone", ((SettingsAdapter) list.getAdapter()).getItem(0).label);
    }

    @Test
    public void rowTakingAMissedCallsViewIsNotRed() throws Exception {
        ListView list = home.recentcallsFragment.getView().findViewById(R.id.list);
        // Laid-out child views are needed too, because the test reads a row's view rather than
        // adapter data.
        TestApi.waitFor(() -> list.getAdapter().getCount() == 5 && list.getChildCount() > 0, 5000);
        TextView missed = list.getChildAt(0).findViewById(R.id.text);
        assertEquals(Color.RED, missed.getCurrentTextColor());
        // Scrolling just past row 0 recycles its view. The same TextView must now show position 4
        // and must lose the red that row 0 gave it.
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        assertEquals(missed, list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(R.id.text));
        assertNotEquals(Color.RED, missed.getCurrentTextColor());
    }

    @Test
    public void smsDetailShowsTextAndMediaSharesAndAnswers() throws Exception {
        // Row 1 opens with eleven detail rows once both replies are in: its text at row 6, the
        // media at 7 and the history header at 8.
        SettingsAdapter rows = open(1, 11);
        assertEquals("Here is the photo from Sunday.", rows.getItem(6).value);
        // Opening the message clears its addon mark on the server.
        assertEquals("", record("1004").getString("addon"));
        assertEquals(home.getString(R.string.history), rows.getItem(8).label);

        detail().performItemClick(null, 7, 7);
        Fragment image = KeypadTestSupport.shown(home.recentcallsFragment);
        assertTrue(image instanceof ImageFragment);
        // The media row's sid is "image!" plus the uri that the image screen receives.
        assertEquals(rows.getItem(7).sid, "image!" + image.getArguments().getString("uri"));
        home.onBackPressed();
        // After going back, waiting for all eleven rows keeps the next tap from landing on a
        // partly filled list.
        TestApi.waitFor(() -> rows().getCount() == 11, 5000);

        detail().performItemClick(null, 6, 6);
        // Tapping the text row starts a chooser, and the intent it wraps carries the text.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Here is the photo from Sunday.", share.getStringExtra(Intent.EXTRA_TEXT));

        // Cancel in the footer opens an SMS reply to the record's other number, sent from
        // 14155550123.
        footer().findViewById(R.id.btn_cancel).performClick();
        Fragment sms = KeypadTestSupport.shown(home.recentcallsFragment);
        assertTrue(sms instanceof SMSFragment);
        assertEquals("447700900123", sms.getArguments().getString("VALUE"));
        assertEquals("14155550123", sms.getArguments().getString("FROM"));
    }

    @Test
    public void callerDetailHistoryVoicemailContactBlockCallBackAndDelete() throws Exception {
        // Row 0 is a call record with ten detail rows and its history header at 6.
        SettingsAdapter rows = open(0, 10);
        assertEquals(home.getString(R.string.history), rows.getItem(6).label);

        // Row 4 opens the voicemail list; settle lets its request finish before the test goes
        // back.
        detail().performItemClick(null, 4, 4);
        assertTrue(KeypadTestSupport.shown(home.recentcallsFragment) instanceof VoicemailListFragment);
        TestApp.settle();
        home.onBackPressed();
        TestApi.waitFor(() -> rows().getCount() == 10, 5000);

        // Menu entry 2 adds the caller as a contact, with the number shown in national format.
        choose(2);
        Fragment contact = KeypadTestSupport.shown(home.recentcallsFragment);
        assertTrue(contact instanceof ContactaddFragment);
        assertEquals("(212) 555-0187", contact.getArguments().getString("main"));
        TestApp.settle();
        home.onBackPressed();
        TestApi.waitFor(() -> rows().getCount() == 10, 5000);

        // Entry 3 blocks the caller: the server's blocks map gains 12125550187 under the account
        // number 14155550123.
        choose(3);
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.recentcallsFragment) instanceof CallblockFragment, 5000);
        assertEquals("14155550123", KeypadTestSupport.shown(home.recentcallsFragment).getArguments().getString("VALUE"));
        assertEquals("12125550187", server.account("demo@example.com").getJSONObject("blocks").getJSONArray("14155550123").getString(0));
        TestApp.settle();
        home.onBackPressed();
        TestApi.waitFor(() -> rows().getCount() == 10, 5000);

        // Save in the footer calls back. The app switches to page 0, the keypad, and shows the
        // current call with the number minus its leading 1.
        footer().findViewById(R.id.btn_save).performClick();
        assertEquals(0, home.getSelectPage());
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.keypadFragment) instanceof CurrentcallFragment, 5000);
        assertEquals("2125550187", ((TextView) KeypadTestSupport.shown(home.keypadFragment).getView().findViewById(R.id.number)).getText().toString());

        home.selectPage(2);
        // Row 0 asks to delete the record. Confirming returns to the Recents list, removes record
        // 1005 from the server and leaves four rows.
        detail().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.recentcallsFragment) == home.recentcallsFragment, 5000);
        assertNull(record("1005"));
        ListView list = home.recentcallsFragment.getView().findViewById(R.id.list);
        TestApi.waitFor(() -> list.getAdapter().getCount() == 4, 5000);
    }

    /** Taps a Recents row and waits for the detail screen's rows (from both replies). */
    private SettingsAdapter open(int row, int count) throws InterruptedException {
        // Waits for the list first so the row index points at loaded data.
        ListView list = home.recentcallsFragment.getView().findViewById(R.id.list);
        TestApi.waitFor(() -> list.getAdapter().getCount() == 5, 5000);
        list.performItemClick(null, row, row);
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.recentcallsFragment) instanceof CalldetailFragment, 5000);
        TestApi.waitFor(() -> rows().getCount() == count, 5000);
        return rows();
    }

    private SettingsAdapter rows() {
        // The detail list has header or footer views, so its adapter is a HeaderViewListAdapter
        // wrapping the SettingsAdapter.
        return (SettingsAdapter) ((HeaderViewListAdapter) detail().getAdapter()).getWrappedAdapter();
    }

    private ListView detail() {
        // Looked up each time from what the tab shows now, never cached.
        return KeypadTestSupport.<CalldetailFragment>shown(home.recentcallsFragment).getView().findViewById(R.id.list);
    }

    private android.view.View footer() {
        ListView list = detail();
        // The footer sits at the wrapping adapter's last position, past the data rows.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Taps the caller's row and picks an entry of the menu it shows. */
    private void choose(int item) {
        // Row 1 is the caller row; tapping it shows a list dialog, which is then the latest
        // dialog.
        detail().performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private JSONArray cdr() throws Exception {
        return server.account("demo@example.com").getJSONArray("cdr");
    }

    /**
     * Returns the first record with this extra, or null once it is gone, as after the delete.
     */
    private JSONObject record(String extra) throws Exception {
        for (int i = 0; i < cdr().length(); i++) {
            if (cdr().getJSONObject(i).getString("extra").equals(extra)) return cdr().getJSONObject(i);
        }
        return null;
    }
}
