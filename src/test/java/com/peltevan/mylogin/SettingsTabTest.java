/*
 * Exercises the Settings tab from the launcher: each test signs in through SettingsTestSupport,
 * taps rows and buttons on whichever screen is on top, answers the dialogs, and then checks both
 * the UI and the account JSON held by the API server replacement. Requests finish off the main
 * thread, so most checks wait on a condition with TestApi.waitFor instead of asserting at once.
 * The home field is filled lazily by open() or set directly by a test, so every step of one test
 * reuses the same signed-in home. Tests also write fields into the server's account JSON through
 * demo() to shape what the next reply contains.
 */
package com.peltevan.mylogin;

import static com.peltevan.mylogin.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.newuser.UserActivity;
import com.peltevan.mylogin.numbers.MyNumberTest;
import com.peltevan.mylogin.settings.AutoprefixFragment;
import com.peltevan.mylogin.settings.LanguageFragment;
import com.peltevan.mylogin.settings.NotificationFAQFragment;
import com.peltevan.mylogin.settings.PurchaseFragment;
import com.peltevan.mylogin.settings.RateplanFragment;
import com.peltevan.mylogin.settings.RingtoneListFragment;
import com.peltevan.mylogin.settings.VoicepromptFragment;
import com.peltevan.mylogin.util.ShadowPaidIabHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import apiserver.ApiServer;

/** Jobs T1-T12: the Settings tab and its screens, from the launcher against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * The demo account is signed in with password "demo1234", and its summary shows a credit of
     * "$12.50".
     */
    private static final String DEMO = "demo@example.com";
    private ApiServer server;
    /**
     * Null at the start of each test, because JUnit creates a new instance per test; open() signs
     * in on its first call.
     */
    private TabHomeActivity home;

    @Before
    public void start() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
        Singleton.getInstance().setGblStr("Unknown");
        // The region is cleared as well, because autoPrefixSetsTheRegionTheServerReplies changes
        // it to "GB".
        Singleton.getInstance().setRegStr("");
    }

    private JSONObject demo() {
        // Returns the server's live JSON for the demo account. Reading it shows what the app
        // saved; writing it changes what the next request returns.
        return server.account(DEMO);
    }

    /** Taps a row of the summary once it is shown and loaded. */
    private Fragment open(int row) throws Exception {
        // Signs in only when no test step has done so, so later calls reuse the same home and
        // session.
        if (home == null) home = settingsTab(DEMO, "demo1234", "$12.50");
        // Waits until the summary is back on top and its balance has text, so the tap does not
        // land on a screen that is still leaving or on a summary that has not loaded.
        TestApi.waitFor(() -> shown(home) == home.settingsFragment
                && ((TextView) home.settingsFragment.getView().findViewById(R.id.balance)).length() > 0, 15000);
        click(home.settingsFragment, row);
        // Returns the screen the tap pushed, which may differ from the summary.
        return shown(home);
    }

    private void waitForToast(int text) throws InterruptedException {
        // Resolves the resource first, so the toast is compared with the localized text.
        String wanted = home.getString(text);
        TestApi.waitFor(() -> wanted.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void summaryShowsTheAccountAndItsRowsOpenTheirScreens() throws Exception {
        home = settingsTab(DEMO, "demo1234", "$12.50");
        View summary = home.settingsFragment.getView();
        // The plan box shows plan_name from the server, or the buy_phone_plan text when that name
        // is empty.
        String plan = demo().getString("plan_name").isEmpty() ? home.getString(R.string.buy_phone_plan) : demo().getString("plan_name");
        // Each expected text is matched to the box with the same index in boxes.
        String[] shown = {"My Numbers", plan, "English", "Standard Plan", "Yes, in English", "+1 United States",
                home.getString(R.string.support) + " \uD83C\uDD95", home.getString(R.string.voice_mail) + " \uD83C\uDD95"};
        int[] boxes = {R.id.phone_number, R.id.phone_plan, R.id.language, R.id.rate_plan, R.id.voice_prompt, R.id.auto_prefix,
                R.id.btn_messages, R.id.btn_voicemail};
        for (int i = 0; i < boxes.length; i++) assertEquals(shown[i], ((TextView) summary.findViewById(boxes[i])).getText().toString());
        int[] rows = {R.id.line_balance, R.id.line_language, R.id.line_rate_plan, R.id.line_voice_prompt, R.id.line_auto_prefix};
        Class<?>[] screens = {PurchaseFragment.class, LanguageFragment.class, RateplanFragment.class,
                VoicepromptFragment.class, AutoprefixFragment.class};
        // Opens each row in turn, checks the screen type, lets the app settle, then goes back; the
        // next open() waits for the summary again before tapping.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i], open(rows[i]).getClass());
            TestApp.settle();
            home.onBackPressed();
        }
    }

    @Test
    public void serverPromptsShowOnThePulledSummary() throws Exception {
        home = settingsTab(DEMO, "demo1234", "$12.50");
        int[] titles = {R.string.new_message_title, R.string.new_version_title, R.string.rate_it_title};
        // Prompt values 2 to 4 choose titles[prompt - 2]; for example prompt 3 gives titles[1],
        // the new-version title. Each refreshSettings pulls the summary again, so the server's new
        // prompt value is read.
        for (int prompt = 2; prompt <= 4; prompt++) {
            demo().put("prompt", prompt);
            home.settingsFragment.refreshSettings();
            String title = home.getString(titles[prompt - 2]);
            TestApi.waitFor(() -> title.equals(dialogTitle()), 15000);
        }
    }

    @Test
    public void autoPrefixSetsTheRegionTheServerReplies() throws Exception {
        Fragment screen = open(R.id.line_auto_prefix);
        // rows() lists items as "label|arrow", and the current choice's arrow reads "check".
        assertTrue(rows(screen).contains("+1 United States (US)|check"));
        tapRow(screen, "+44 United Kingdom (GB)");
        click(screen, R.id.btn_save);
        answer(YES);
        // The region changes only after the server replies, and the server stores the dialing code
        // "44" while the app's region becomes "GB".
        TestApi.waitFor(() -> Singleton.getInstance().getRegStr().equals("GB"), 15000);
        assertEquals("44", demo().getString("auto_prefix"));
        assertTrue(shown(home) instanceof SettingsFragment);
    }

    @Test
    public void voicePromptSavesTheCurrentChoiceAndAsksBeforeDisabling() throws Exception {
        Fragment screen = open(R.id.line_voice_prompt);
        assertTrue(rows(screen).contains("Yes, in English|check"));
        // part(screen, -1) is the footer, which holds this screen's save button; saving the
        // unchanged choice returns to the summary.
        part(screen, -1).findViewById(R.id.btn_save).performClick();
        TestApi.waitFor(() -> shown(home) instanceof SettingsFragment, 15000);

        screen = open(R.id.line_voice_prompt);
        tapRow(screen, "Deactivate");
        part(screen, -1).findViewById(R.id.btn_save).performClick();
        // Choosing Deactivate asks for confirmation first; only after the yes does the server's
        // context become "a2billing-disable".
        assertEquals(home.getString(R.string.voice_promot_disabled_title), dialogTitle());
        answer(YES);
        TestApi.waitFor(() -> demo().optString("context").equals("a2billing-disable"), 15000);
    }

    @Test
    public void voicePromptSavedWithNoneCheckedAsksForOne() throws Exception {
        // An empty context leaves no row checked, so saving must be refused with the toast.
        demo().put("context", "");
        Fragment screen = open(R.id.line_voice_prompt);
        part(screen, -1).findViewById(R.id.btn_save).performClick();
        TestApi.waitFor(() -> "Please choose a voice prompt".equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void ratePlanIsSavedAndShownBack() throws Exception {
        Fragment screen = open(R.id.line_rate_plan);
        assertTrue(rows(screen).contains("Standard Plan|check"));
        tapRow(screen, "Premium Plan");
        tapPart(screen, -1);
        part(screen, -1).findViewById(R.id.btn_save).performClick();
        TestApi.waitFor(() -> shown(home) instanceof SettingsFragment, 15000);
        // The server stores Premium Plan as tariff "2"; the summary is then refreshed explicitly,
        // and the test waits for the new name.
        assertEquals("2", demo().getString("tariff"));
        home.settingsFragment.refreshSettings();
        waitForText(home.settingsFragment.getView(), R.id.rate_plan, "Premium Plan");
    }

    @Test
    public void voicemailShowsItsCountsAndTurnsOff() throws Exception {
        Fragment screen = open(R.id.btn_voicemail);
        // The counts come from the demo account's voicemail records on the server, one new and one
        // old.
        waitForText(screen.getView(), R.id.new_message_text, home.getString(R.string.new_messages) + ": 1");
        waitForText(screen.getView(), R.id.old_message_text, home.getString(R.string.old_messages) + ": 1");
        Switch on = screen.getView().findViewById(R.id.voice_mail);
        assertTrue(on.isChecked());
        on.setChecked(false);
        click(screen, R.id.btn_save);
        waitForToast(R.string.voice_mail_return);
        // The toast appears only after the reply, so the server's voicemail_enabled is checked
        // after waiting for it.
        assertEquals(0, demo().getInt("voicemail_enabled"));
    }

    @Test
    public void voicemailListPlaysMarksHeardAndDeletes() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the media player is given; MediaInfo(1000, 0) gives a 1000 ms
        // duration with no preparation delay, so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        click(open(R.id.btn_voicemail), R.id.line_new_voicemail);
        Fragment list = shown(home);
        // The list loads from the server, so the test waits for a row with the new-message marker
        // before tapping it.
        TestApi.waitFor(() -> rows(list).contains("\uD83C\uDD95 "), 15000);
        tapRow(list, "\uD83C\uDD95 ");
        // Listening tells the server to mark record "1005" as heard, and the played URL is built
        // from that record.
        TestApi.waitFor(() -> record("1005").optString("addon").equals("listen"), 15000);
        assertEquals(DataSource.toDataSource("https://api.voiceapp.example/vm/files/202503/1005.wav"), played.get(0));

        // Deletion starts from the delete button in the view at list position 0 and needs
        // confirmation; the server then sets the record's voicemail to "no".
        part(list, 0).findViewById(R.id.delete).performClick();
        answer(YES);
        waitForToast(R.string.vm_delete_done);
        assertEquals("no", record("1005").getString("voicemail"));
    }

    @Test
    public void voicemailPlayerHeaderIsNoRecord() throws Exception {
        click(open(R.id.btn_voicemail), R.id.line_new_voicemail);
        Fragment list = shown(home);
        TestApi.waitFor(() -> rows(list).contains("\uD83C\uDD95 "), 15000);
        String before = rows(list);
        // Position 0 is the player header rather than a record, so tapping it must leave the rows
        // as they were.
        tapPart(list, 0);
        assertEquals(before, rows(list));
    }

    private JSONObject record(String extra) {
        // Scans the demo account's cdr array by index and returns the first record whose extra
        // matches.
        for (int i = 0; ; i++) {
            JSONObject c = demo().optJSONArray("cdr").optJSONObject(i);
            if (c.optString("extra").equals(extra)) return c;
        }
    }

    @Test
    public void greetingIsRecordedAndSent() throws Exception {
        click(open(R.id.btn_voicemail), R.id.line_setup_voicemail);
        Fragment screen = shown(home);
        // The first tap starts recording and the second stops it.
        click(screen, R.id.btn_record);
        click(screen, R.id.btn_record);
        // What the microphone recorded (Robolectric's recorder writes no file).
        byte[] greeting = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
        // The bytes are written where the save step reads the greeting, and the server stores them
        // Base64-encoded.
        Files.write(new File(home.getCacheDir(), "greeting.m4a").toPath(), greeting);
        click(screen, R.id.btn_save);
        waitForToast(R.string.greeting_saved);
        assertEquals(Base64.getEncoder().encodeToString(greeting), demo().getString("greeting"));
    }

    @Test
    public void notificationsSendATestAndSaveTheSwitches() throws Exception {
        Fragment screen = open(R.id.btn_notification);
        Switch planDue = screen.getView().findViewById(R.id.plan_due_notice);
        Switch support = screen.getView().findViewById(R.id.message_from_support);
        // The switches take their state from the server's reply, so the test waits for the support
        // switch before reading plan-due as off.
        TestApi.waitFor(support::isChecked, 15000);
        assertFalse(planDue.isChecked());

        click(screen, R.id.line_test_notification);
        // Picks the second item of the list dialog; the server then logs exactly one test
        // notification.
        pickItem(1);
        waitForToast(R.string.test_notification_return);
        assertEquals(1, demo().getJSONArray("test_notifs").length());

        planDue.setChecked(true);
        click(screen, R.id.btn_save);
        waitForToast(R.string.notification_change_return);
        assertEquals(1, demo().getJSONObject("notif").getInt("plan_due"));
    }

    @Test
    public void aTestPushAnsweredAfterLeavingIsDropped() throws Exception {
        // Holds the server's reply to send_test_notif until land(release) runs, so the reply comes
        // back only after the screen has been left and the main looper has idled; no toast may
        // then appear.
        Runnable release = TestApi.hold(server, "send_test_notif", r -> ApiServer.ok().put("test_notif", "10"));
        Fragment screen = open(R.id.btn_notification);
        TestApp.settle();
        click(screen, R.id.line_test_notification);
        pickItem(0);
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        TestApi.land(release);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationHelpAndFaqPagesLoadWithVersionAndLanguage() throws Exception {
        click(open(R.id.btn_notification), R.id.current_notification_desc);
        Fragment help = shown(home);
        assertTrue(help instanceof NotificationFAQFragment);
        // The help URL must carry a non-empty version, while lc may be empty.
        assertTrue(loaded(help).matches("https://app-site\\.example/mpages/android_notif\\.php\\?version=.+&lc=.*"));
        // The FAQ page opens from the options menu and becomes the newly shown screen.
        shadowOf(home).clickMenuItem(R.id.action_faq);
        assertTrue(loaded(shown(home)).matches("https://app-site\\.example/mpages/faq\\.php\\?version=.+&lc=.*"));
    }

    private static String loaded(Fragment page) {
        // Reads the last URL the page's WebView was asked to load.
        return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void passwordRuleThenPasswordAndEmailChange() throws Exception {
        Fragment screen = open(R.id.line_email);
        type(screen, R.id.current_password, "demo1234");
        type(screen, R.id.new_password, "lettersonly");
        type(screen, R.id.new_password_repeat, "lettersonly");
        click(screen, R.id.btn_save);
        // "lettersonly" is refused locally with an error on the field, so no confirm dialog opens
        // at this point.
        assertNotNull(((EditText) screen.getView().findViewById(R.id.new_password)).getError());
        type(screen, R.id.new_password, "abc1234");
        type(screen, R.id.new_password_repeat, "abc1234");
        click(screen, R.id.btn_save);
        answer(YES);
        assertTrue(next(home) instanceof LoginActivity);

        // Signing in again with "abc1234" shows that the server stored the new password.
        home = settingsTab(DEMO, "abc1234", "$12.50");
        screen = open(R.id.line_email);
        click(screen, R.id.new_email_text);
        type(screen, R.id.new_email, "demo2@example.com");
        type(screen, R.id.current_password, "abc1234");
        click(screen, R.id.btn_save);
        answer(YES);
        assertTrue(next(home) instanceof LoginActivity);
        // After the email change, the Singleton holds the new address, and the server has an
        // account under it.
        assertEquals("demo2@example.com", Singleton.getInstance().getGblStr());
        assertNotNull(server.account("demo2@example.com"));
    }

    @Test
    public void anonymousAccountSetsItsEmailAndPassword() throws Exception {
        home = settingsTab("u1000000@vx.example", "pw1000000", "$5.00");
        Fragment screen = open(R.id.line_email);
        type(screen, R.id.new_email, "other@vx.example");
        type(screen, R.id.new_password, "anon1234");
        type(screen, R.id.new_password_repeat, "anon1234");
        click(screen, R.id.btn_save);
        // An address on the anonymous account's own domain is refused with domain_not_allowed.
        assertEquals(home.getString(R.string.domain_not_allowed),
                ((EditText) screen.getView().findViewById(R.id.new_email)).getError().toString());
        type(screen, R.id.new_email, "anon@example.com");
        click(screen, R.id.btn_save);
        answer(YES);
        assertTrue(next(home) instanceof LoginActivity);
        assertEquals("anon1234", server.account("anon@example.com").getString("password"));
        // The account is moved rather than copied: the new email has the password and the old one
        // is gone; the final sign-in proves the new credentials work.
        assertNull(server.account("u1000000@vx.example"));
        settingsTab("anon@example.com", "anon1234", "$5.00");
    }

    @Test
    public void newUserSetsEmailSignsInAndRemovesTheAccount() throws Exception {
        UserActivity user = newUser();
        click(user.userFragment, R.id.email_line);
        Fragment screen = shown(user);
        type(screen, R.id.new_email, "fresh@example.com");
        type(screen, R.id.new_password, "fresh123");
        type(screen, R.id.new_password_repeat, "fresh123");
        click(screen, R.id.btn_save);
        answer(YES);
        // Saving an email and password for the new user ends at the login screen, and signing in
        // with them returns to the user screen.
        assertTrue(next(user) instanceof LoginActivity);

        user = TestApp.signIn("fresh@example.com", "fresh123");
        click(user.userFragment, R.id.email_line);
        // The footer link removes the account after a yes; the server then has no account for that
        // email.
        click(shown(user), R.id.footer_desc);
        answer(YES);
        assertTrue(next(user) instanceof LoginActivity);
        assertEquals(user.getString(R.string.remove_user_done), ShadowToast.getTextOfLatestToast());
        assertNull(server.account("fresh@example.com"));
    }

    @Test
    public void transactionsListTheCreditChanges() throws Exception {
        Fragment screen = open(R.id.btn_transactions);
        TestApi.waitFor(() -> !rows(screen).isEmpty(), 15000);
        // Position 0 holds the newest entry; its label is in R.id.value and its amount in
        // R.id.arrow.
        View newest = part(screen, 0);
        assertEquals("Call to United Kingdom - Mobile", ((TextView) newest.findViewById(R.id.value)).getText().toString());
        assertEquals("$ -0.25", ((TextView) newest.findViewById(R.id.arrow)).getText().toString());
    }

    @Test
    public void unpaidPurchaseAddsNothing() throws Exception {
        Fragment screen = open(R.id.line_balance);
        // The purchase list has seven items, one for each line that rows() returns.
        assertEquals(7, rows(screen).split("\n").length);
        tapRow(screen, "PelteVan $10 ");
        part(screen, -1).findViewById(R.id.btn_save).performClick();
        // Without ShadowPaidIabHelper, the purchase fails with an error dialog and the credit
        // stays at "$12.50".
        assertTrue(dialogMessage().startsWith("Error purchasing"));
        assertEquals("$12.50", demo().getString("credit"));
    }

    @Test
    @Config(shadows = ShadowPaidIabHelper.class)
    public void paidPurchaseAddsTheAmount() throws Exception {
        Fragment screen = open(R.id.line_balance);
        tapRow(screen, "PelteVan $10 ");
        part(screen, -1).findViewById(R.id.btn_save).performClick();
        TestApi.waitFor(() -> home.getString(R.string.purchase_return).equals(dialogMessage()), 15000);
        // With the paid shadow, $10 is added to $12.50, giving "$22.50" on the server.
        assertEquals("$22.50", demo().getString("credit"));
    }

    @Test
    @Config(shadows = ShadowPaidIabHelper.class)
    public void newUserBuysCreditAndTheServerCreatesTheAccount() throws Exception {
        UserActivity user = newUser();
        click(user.userFragment, R.id.buy_credit);
        Fragment screen = shown(user);
        tapRow(screen, "PelteVan $20 ");
        part(screen, -1).findViewById(R.id.btn_save).performClick();
        // The purchase leads to home, and tab 3 is the Settings tab, as in settingsTab.
        home = (TabHomeActivity) next(user);
        home.tabLayout.getTabAt(3).select();
        waitForText(home.settingsFragment.getView(), R.id.balance, "$20.00");
        // The account the app now holds is active on the server, and its balance shows the $20
        // bought.
        assertEquals("active", server.account(Singleton.getInstance().getGblStr()).getString("status"));
    }

    @Test
    public void numberTonesPreviewAndSave() throws Exception {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        home = settingsTab(DEMO, "demo1234", "$12.50");
        click(MyNumberTest.open(home), R.id.voice_tone);
        Fragment screen = NumbersTestSupport.screen(home, RingtoneListFragment.class);
        tapRow(screen, "D Ringtone");
        // Tapping a tone previews it from the app's raw resource, without saving it.
        assertEquals(DataSource.toDataSource("android.resource://com.peltevan.mylogin/" + R.raw.dringtone), played.get(0));
        part(screen, 0).findViewById(R.id.save).performClick();
        waitForToast(R.string.phone_number_update_return);
        // The save button in the view at position 0 stores "dringtone" as the first number's
        // voicetone.
        assertEquals("dringtone", demo().getJSONArray("numbers").getJSONObject(0).getString("voicetone"));
    }

    @Test
    public void tonePlayerAndFooterAreNoTone() throws Exception {
        home = settingsTab(DEMO, "demo1234", "$12.50");
        click(MyNumberTest.open(home), R.id.voice_tone);
        Fragment screen = NumbersTestSupport.screen(home, RingtoneListFragment.class);
        String before = rows(screen);
        // Positions 0 and the last are the player header and the footer, not tones, so tapping
        // them must leave the rows unchanged.
        tapPart(screen, 0);
        tapPart(screen, -1);
        assertEquals(before, rows(screen));
    }
}
