/*
 * Covers the demo account's number screens: the list of own numbers, the details of the number in
 * row 0, and the screens its rows open, namely call forwarding, the block list, extension,
 * ringtone and voicemail, plus call usage reached from the status line. The helpers share one
 * path: open clicks the Settings line, again taps row 0 of the list, and details waits until the
 * expiry date starts with 2026, the sign that the details reply has filled the screen. Each test
 * checks both what the screens show and what the local server stores, and stop resets the shared
 * Singleton string.
 */
package com.peltevan.mylogin.numbers;

import static com.peltevan.mylogin.NumbersTestSupport.click;
import static com.peltevan.mylogin.NumbersTestSupport.dialog;
import static com.peltevan.mylogin.NumbersTestSupport.footer;
import static com.peltevan.mylogin.NumbersTestSupport.leaveAtOnce;
import static com.peltevan.mylogin.NumbersTestSupport.message;
import static com.peltevan.mylogin.NumbersTestSupport.press;
import static com.peltevan.mylogin.NumbersTestSupport.rows;
import static com.peltevan.mylogin.NumbersTestSupport.screen;
import static com.peltevan.mylogin.NumbersTestSupport.shown;
import static com.peltevan.mylogin.NumbersTestSupport.signIn;
import static com.peltevan.mylogin.NumbersTestSupport.tap;
import static com.peltevan.mylogin.NumbersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.TestApp;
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

/**
 * N5 to N9: my numbers and a number's details (its switches, caller ID, cancelling it, the screens its rows
 * open), call forwarding, the block list, call usage, extending the number.
 */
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
        // Until the reply lands the expiry date does not start with 2026, so reading other fields
        // before this wait could see unfilled views.
        waitFor(() -> text(info, R.id.expiry_date).startsWith("2026"));
        return info;
    }

    public static MyNumberinfoFragment open(TabHomeActivity home) throws Exception {
        click(home.settingsFragment, R.id.line_phone_number);
        return again(home);
    }

    /** From my numbers, once listed, the demo number's details. */
    private static MyNumberinfoFragment again(TabHomeActivity home) throws Exception {
        tap(screen(home, MyNumberlistFragment.class), 0);
        return details(home);
    }

    /** Waits until the details (again on screen) show text starting with prefix in view id. */
    static void shows(TabHomeActivity home, int id, String prefix) throws InterruptedException {
        // The screen on show is looked up on every poll rather than held, and must be the details
        // with a view before its text is read.
        waitFor(() -> shown(home) instanceof MyNumberinfoFragment && shown(home).getView() != null
                && text(shown(home), id).startsWith(prefix));
    }

    /** Waits for the toast an action's reply shows. */
    static void toast(TabHomeActivity home, int text) throws InterruptedException {
        // The toast is compared with the string resource, so the wait ends only once the reply to
        // the action has been shown.
        waitFor(() -> home.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks a row of the details and, once the screen it opens has its reply, comes back. */
    private static MyNumberinfoFragment visit(TabHomeActivity home, int row, Class<? extends Fragment> opens) throws Exception {
        click(details(home), row);
        screen(home, opens);
        // settle lets the opened screen's pending work finish before back is pressed; details then
        // waits for the details to be filled again.
        TestApp.settle();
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
        // The SMS tone line begins with the tone name, "B", followed by the ringtone label.
        assertTrue(text(info, R.id.sms_tone).startsWith("B " + home.getString(R.string.ringtone)));
        assertTrue(((Switch) info.getView().findViewById(R.id.receive_calls)).isChecked());
        assertEquals(home.getString(R.string.check_voice_mail), text(info, R.id.voicemail_text));

        // Each row is visited and left in turn; only the details returned by the last visit are
        // kept for the switch change.
        visit(home, R.id.call_forwarding, CallforwardingFragment.class);
        visit(home, R.id.call_block, CallblockFragment.class);
        visit(home, R.id.expiry_date, MyNumberextendFragment.class);
        visit(home, R.id.voice_tone, RingtoneListFragment.class);
        info = visit(home, R.id.line_voicemail, VoicemailFragment.class);

        ((Switch) info.getView().findViewById(R.id.ringtone_calls)).setChecked(true);
        // The saved ringtone_calls switch is then checked on the server as "Y" in the first
        // number.
        click(info, R.id.btn_save);
        toast(home, R.string.phone_number_update_return);
        JSONObject number = server.account("demo@example.com").getJSONArray("numbers").getJSONObject(0);
        assertEquals("Y", number.getString("ringtone_calls"));

        // After the save the number list is on screen, so again taps row 0 to reach the details;
        // accepting the caller ID dialog stores the number as the account's callerid.
        click(again(home), R.id.set_callerid);
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        toast(home, R.string.callerid_return);
        assertEquals("14155550123", server.account("demo@example.com").getString("callerid"));

        click(again(home), R.id.cancel_did);
        // Accepting the cancel empties the server's numbers; the list keeps one row, which is not
        // the demo number.
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        // Back on my numbers, asked again: only the pending request is left.
        toast(home, R.string.remove_number_return);
        List<String> rows = rows(screen(home, MyNumberlistFragment.class), 1);
        assertFalse(rows.get(0).startsWith("14155550123"));
        assertEquals(0, server.account("demo@example.com").getJSONArray("numbers").length());
    }

    @Test
    public void callForwarding() throws Exception {
        TabHomeActivity home = signIn();
        click(open(home), R.id.call_forwarding);
        CallforwardingFragment forwarding = screen(home, CallforwardingFragment.class);
        EditText to = forwarding.getView().findViewById(R.id.forward_to);
        // A partial entry is enough for the country lookup: 44207 starts with the United Kingdom's
        // 44.
        to.setText("44207");
        assertEquals(" (United Kingdom)", text(forwarding, R.id.display_country));
        // Each invalid target shows its own error dialog: 1419555 is too short, and 14155550123 is
        // the number itself.
        to.setText("1419555");
        click(forwarding, R.id.btn_save);
        assertEquals(home.getString(R.string.call_forwarding_less_than_error), message(dialog(null)));
        to.setText("14155550123");
        click(forwarding, R.id.btn_save);
        assertEquals(home.getString(R.string.call_forwarding_same_error), message(dialog(null)));
        to.setText("14195551234");
        click(forwarding, R.id.btn_save);
        // A valid target brings a confirmation; accepting it returns to the details.
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);

        // Back on the details, which show the target; the forwarding screen opens with it.
        shows(home, R.id.voice_support, "To 14195551234");
        // Reopening the forwarding screen fills forward_to with the saved target.
        click(details(home), R.id.call_forwarding);
        forwarding = screen(home, CallforwardingFragment.class);
        assertEquals("14195551234", text(forwarding, R.id.forward_to));
        click(forwarding, R.id.btn_cancel);
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        // Cancelling forwarding shows "Yes" on the voice_support line and clears the server's
        // forward field to an empty string.
        shows(home, R.id.voice_support, "Yes");
        assertEquals("", server.account("demo@example.com").getJSONArray("numbers").getJSONObject(0).getString("forward"));
    }

    @Test
    public void blockList() throws Exception {
        TabHomeActivity home = signIn();
        click(open(home), R.id.call_block);
        CallblockFragment blocks = screen(home, CallblockFragment.class);
        // The two numbers blocked for the demo number are listed in this order.
        assertEquals(List.of("12125550187", "13105550111"), rows(blocks, 2));
        Button remove = footer(blocks).findViewById(R.id.btn_save);
        remove.performClick();
        // Removing with no row selected shows call_block_error_message instead of a confirmation.
        assertEquals(home.getString(R.string.call_block_error_message), message(dialog(null)));
        tap(blocks, 0);
        remove.performClick();
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        toast(home, R.string.call_block_return);
        details(home);
        // The server keys blocks by the own number; after removing row 0 only the second blocked
        // number is left.
        assertEquals("[\"13105550111\"]", server.account("demo@example.com").getJSONObject("blocks").getJSONArray("14155550123").toString());
    }

    @Test
    public void usageFromTheStatusAndReload() throws Exception {
        TabHomeActivity home = signIn();
        // The status line first asks in a dialog; its positive button opens the usage screen.
        click(open(home), R.id.current_status);
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        CallusageFragment usage = screen(home, CallusageFragment.class);
        // Each row shows the date, whole minutes and cost; of these two only the $0.25 row carries
        // "(paid)".
        assertEquals(List.of("2025-03-01 | minutes: 1  Cost: $0.00", "2025-03-02 | minutes: 4  Cost: $0.25 (paid)"), rows(usage, 2));

        // A record added on the server after the first load appears only once the footer button
        // reloads, its 10:00 duration shown as 10 minutes.
        server.account("demo@example.com").getJSONArray("cdr").put(new JSONObject().put("cdr_type", "1")
                .put("other", "14155550123").put("time", "2025-03-03T10:00:00Z").put("duration", "10:00").put("charge", "$0.50"));
        footer(usage).findViewById(R.id.btn_save).performClick();
        assertEquals("2025-03-03 | minutes: 10  Cost: $0.50 (paid)", rows(usage, 3).get(2));
    }

    @Test
    public void extendANumber() throws Exception {
        TabHomeActivity home = signIn();
        click(open(home), R.id.expiry_date);
        MyNumberextendFragment extend = screen(home, MyNumberextendFragment.class);
        // The six extension periods are listed before any row is tapped.
        rows(extend, 6);
        Button save = footer(extend).findViewById(R.id.btn_save);
        // A year costs 12 monthly fees, more than the credit.
        tap(extend, 5);
        // Row 5 is refused with a toast about the credit; row 1 then succeeds, moving the expiry
        // to 2026-11-30 and leaving $2.60.
        save.performClick();
        waitFor(() -> "Your credit is too low to extend this number".equals(ShadowToast.getTextOfLatestToast()));
        tap(extend, 1);
        save.performClick();
        shows(home, R.id.expiry_date, "2026-11-30");
        assertEquals("$2.60", server.account("demo@example.com").getString("credit"));
    }

    @Test
    public void repliesAfterLeavingAScreen() throws Exception {
        TabHomeActivity home = signIn();
        // Each leaveAtOnce step starts a request and leaves at once, so its reply arrives after
        // the screen is gone; the steps that follow must still work.
        leaveAtOnce(home, () -> home.settingsFragment.getView().findViewById(R.id.line_phone_number).performClick());
        click(home.settingsFragment, R.id.line_phone_number);
        MyNumberlistFragment mine = screen(home, MyNumberlistFragment.class);
        rows(mine, 1);
        // performItemClick with a null view at position 0 opens the details of row 0 as a tap
        // would.
        leaveAtOnce(home, () -> ((ListView) mine.getView().findViewById(R.id.list)).performItemClick(null, 0, 0));
        click(again(home), R.id.expiry_date);
        MyNumberextendFragment extend = screen(home, MyNumberextendFragment.class);
        tap(extend, 1);
        leaveAtOnce(home, footer(extend).findViewById(R.id.btn_save)::performClick);
        // The extension sent before leaving still reaches the details, which show the new expiry.
        shows(home, R.id.expiry_date, "2026-11-30");
    }

    @Test
    public void saveBeforeTheDetailsCome() throws Exception {
        TabHomeActivity home = signIn();
        click(home.settingsFragment, R.id.line_phone_number);
        MyNumberlistFragment mine = screen(home, MyNumberlistFragment.class);
        rows(mine, 1);
        // The item click's transaction goes to the child manager of the fragment that hosts
        // Settings.
        androidx.fragment.app.FragmentManager tab = home.settingsFragment.getParentFragment().getChildFragmentManager();
        ((ListView) mine.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Running pending transactions at once puts the details in hosted_fragment without a
        // looper wait, so the save below happens before the details reply comes.
        tab.executePendingTransactions();
        Fragment info = tab.findFragmentById(R.id.hosted_fragment);
        ((Switch) info.getView().findViewById(R.id.ringtone_calls)).setChecked(true);
        click(info, R.id.btn_save);
        toast(home, R.string.phone_number_update_return);
        // The early save still stores ringtone_calls as Y.
        assertEquals("Y", server.account("demo@example.com").getJSONArray("numbers").getJSONObject(0).getString("ringtone_calls"));
    }
}
