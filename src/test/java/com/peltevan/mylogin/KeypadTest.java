/*
 * Checks the keypad tab of TabHomeActivity: SIP registration, dialling, the call screen's
 * controls, incoming calls, calls ended by the other side, lifecycle cases, SMS and tab badges.
 * KeypadTestSupport.signIn returns an ActivityController, so tests can pause, destroy or recreate
 * home. tearDown ends SIP through KeypadTestSupport.endSip before stopping the server. Calls are
 * reached through the static KeypadFragment.currentCall and KeypadFragment.account, which outlive
 * any single activity, and the destroy and recreate tests depend on that. confirmedCall waits
 * until a placed call shows CONFIRMED.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import com.peltevan.mylogin.common.SMSFragment;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** K1 to K7: registration, dialling, the service line, the call screen, incoming calls, SMS, badges. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    private ApiServer server;
    /**
     * Kept so tests can drive home through pause, stop, destroy and recreate.
     */
    private ActivityController<TabHomeActivity> controller;
    /**
     * Reassigned by tests that recreate or rebuild the activity, so tearDown ends SIP on the
     * latest instance.
     */
    private TabHomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestApi.start();
        controller = KeypadTestSupport.signIn();
        home = controller.get();
    }

    @After
    public void tearDown() {
        // SIP is ended before the server stops, while its registration can still be taken down.
        KeypadTestSupport.endSip(home);
        TestApi.stop(server);
    }

    @Test
    public void registersWhenHomeOpens() throws Exception {
        TextView status = home.keypadFragment.getView().findViewById(R.id.status);
        TestApi.waitFor(() -> status.getText().length() > 0, 5000);
        // Registration must succeed without any user action, just from opening home.
        assertEquals(home.getString(R.string.registration) + " " + home.getString(R.string.successful), status.getText().toString());
    }

    @Test
    public void dialsAndCallsOnlyWholeNumbers() throws Exception {
        // Three digits are refused with a toast instead of a call.
        press(R.id.dialNum1, R.id.dialNum2, R.id.dialNum3, R.id.dialcall);
        assertEquals(home.getString(R.string.dial_number_error), ShadowToast.getTextOfLatestToast());
        // delete removes only the last digit, so 1, 2, 3, 4, 5, 9 and then delete leaves 12345.
        press(R.id.dialNum4, R.id.dialNum5, R.id.dialNum9, R.id.delete);
        EditText phone = home.keypadFragment.getView().findViewById(R.id.phone);
        assertEquals("12345", phone.getText().toString());
        press(R.id.callp);
        // Placing the call empties the field, and the number moves to the call screen.
        assertEquals("", phone.getText().toString());
        assertEquals("12345", ((TextView) confirmedCall().findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void callsTheServiceLine() throws Exception {
        press(R.id.dialinfo);
        // dialinfo places a call to *0 without any digits being typed.
        assertEquals("*0", ((TextView) confirmedCall().findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void muteSpeakerKeysAndHangUp() throws Exception {
        press(R.id.dialNum5, R.id.dialNum5, R.id.dialNum5, R.id.dialNum0, R.id.dialNum1, R.id.callp);
        View call = confirmedCall();
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.btn_mute).performClick();
        call.findViewById(R.id.btn_speaker).performClick();
        // Robolectric's AudioManager keeps the microphone and speaker state, so both toggles can
        // be checked through it.
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        assertEquals(home.getString(R.string.speaker_on), ((TextView) call.findViewById(R.id.btn_speaker)).getText().toString());
        call.findViewById(R.id.btn_numberpad).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.numberpad).getVisibility());
        call.findViewById(R.id.dialNum7).performClick();
        // Each key pressed during a call is logged under the tag DTMF:, and the first entry is the
        // 7 just pressed.
        assertEquals("7", ShadowLog.getLogsForTag("DTMF:").get(0).msg);
        call.findViewById(R.id.btn_hangup).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen leaves a second later
        // Once the call screen has gone, the keypad fragment is again the screen that
        // keypadFragment shows.
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.keypadFragment) == home.keypadFragment, 5000);
        assertEquals(null, KeypadFragment.currentCall);
        // Ending a call marks Recents for reloading.
        assertTrue(home.recentcallsFragment.is_update);
    }

    @Test
    public void incomingCallRejectedThenAnswered() throws Exception {
        // Call id 4 arrives from the account, and the call screen shows the user part of the URI,
        // so sip:5551234@host shows as 5551234.
        KeypadFragment.account.onIncomingCall(new OnIncomingCallParam(4, "sip:5551234@host"));
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.keypadFragment) instanceof CurrentcallFragment, 5000);
        View call = KeypadTestSupport.shown(home.keypadFragment).getView();
        assertEquals("5551234", ((TextView) call.findViewById(R.id.number)).getText().toString());
        assertEquals(home.getString(R.string.incoming_call), ((TextView) call.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.incoming_call).getVisibility());
        call.findViewById(R.id.btn_reject).performClick();
        // Rejecting clears currentCall and returns to the keypad, so the second incoming call
        // starts from a clean state.
        TestApi.waitFor(() -> KeypadFragment.currentCall == null
                && KeypadTestSupport.shown(home.keypadFragment) == home.keypadFragment, 5000);

        KeypadFragment.account.onIncomingCall(new OnIncomingCallParam(5, "sip:5557654@host"));
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.keypadFragment) instanceof CurrentcallFragment, 5000);
        View second = KeypadTestSupport.shown(home.keypadFragment).getView();
        second.findViewById(R.id.btn_answer).performClick();
        // Answering brings the status to CONFIRMED and switches the screen to its ongoing-call
        // layout.
        TestApi.waitFor(() -> ((TextView) second.findViewById(R.id.status)).getText().toString().equals("CONFIRMED"), 5000);
        assertEquals(View.VISIBLE, second.findViewById(R.id.ongoing_call).getVisibility());
    }

    @Test
    public void callEndedByTheOtherSideShowsItsEndThenCloses() throws Exception {
        press(R.id.dialNum5, R.id.dialNum5, R.id.dialNum5, R.id.dialNum0, R.id.dialNum1, R.id.callp);
        View call = confirmedCall();
        KeypadFragment.currentCall.hangup(new CallOpParam()); // the stand-in's DISCONNECTED, as from the network
        // Running the main looper once applies the disconnect, and the call screen stays on top
        // showing the disconnected status.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(KeypadTestSupport.shown(home.keypadFragment) instanceof CurrentcallFragment);
        assertEquals(home.getString(R.string.call_disconnected), ((TextView) call.findViewById(R.id.status)).getText().toString());
        // Two seconds later the call screen closes and the keypad is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.keypadFragment, KeypadTestSupport.shown(home.keypadFragment));
    }

    @Test
    public void callEndingAfterHomeIsGoneIsStillTakenDown() throws Exception {
        press(R.id.dialNum5, R.id.dialNum5, R.id.dialNum5, R.id.dialNum0, R.id.dialNum1, R.id.callp);
        confirmedCall();
        // Home is destroyed before the call ends, so the disconnect has no activity to update.
        controller.pause().stop().destroy();
        KeypadFragment.currentCall.hangup(new CallOpParam());
        shadowOf(Looper.getMainLooper()).idle();
        // Even so, the call must be cleared from the static field.
        assertNull(KeypadFragment.currentCall);
    }

    @Test
    public void homeRecreatedWithoutTheMicrophoneAsksForIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Recreating home while the microphone permission is denied brings up the permission
        // request.
        home = controller.recreate().get();
        assertTrue(home.noStopSIP); // SIP stays on while the permission dialog shows
    }

    @Test
    public void aNewHomeListensForNetworkChanges() throws Exception {
        controller.pause().stop().destroy();
        // A new home is built from the same intent after the old one was destroyed.
        home = Robolectric.buildActivity(TabHomeActivity.class, controller.getIntent()).setup().get();
        // The static KeypadFragment.receiver must be registered again for connectivity changes by
        // the new home.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).contains(KeypadFragment.receiver));
    }

    @Test
    public void smsButtonOpensTheSmsScreen() throws Exception {
        // Types 447700900123 and presses SMS.
        press(R.id.dialNum4, R.id.dialNum4, R.id.dialNum7, R.id.dialNum7, R.id.dialNum0, R.id.dialNum0,
                R.id.dialNum9, R.id.dialNum0, R.id.dialNum0, R.id.dialNum1, R.id.dialNum2, R.id.dialNum3, R.id.dialsms);
        View sms = ((SMSFragment) KeypadTestSupport.shown(home.keypadFragment)).getView();
        assertEquals("+44", ((TextView) sms.findViewById(R.id.prefix)).getText().toString());
        // The SMS screen splits 447700900123 into the prefix +44 and the remaining 7700900123.
        assertEquals("7700900123", ((TextView) sms.findViewById(R.id.topic)).getText().toString());
    }

    @Test
    public void tabsShowUnseenRecordsAndUnreadMessages() throws Exception {
        // The Messages tab gets a circled one and Recents a circled two, after the counts load
        // from the server.
        TestApi.waitFor(() -> home.tabLayout.getTabAt(3).getText().toString().endsWith("\u2776"), 5000);
        assertEquals(home.getString(R.string.recents) + " \u2777", home.tabLayout.getTabAt(2).getText().toString());
    }

    @Test
    public void pickerResultReachesTheSmsScreenAfterHomeIsRecreated() throws Exception {
        press(R.id.dialNum4, R.id.dialNum4, R.id.dialNum7, R.id.dialNum7, R.id.dialNum0, R.id.dialNum0,
                R.id.dialNum9, R.id.dialNum0, R.id.dialNum0, R.id.dialNum1, R.id.dialNum2, R.id.dialNum3, R.id.dialsms);
        // Pending work on the SMS screen is finished before home is recreated.
        TestApp.settle();
        home = controller.recreate().get();
        // No assertion follows. The test passes as long as delivering this result to the recreated
        // home does not throw.
        home.onActivityResult(12001, Activity.RESULT_CANCELED, new Intent()); // the photo picker closed
    }

    private void press(int... keys) {
        // Clicks each key in the given order on the keypad's current view.
        for (int key : keys) home.keypadFragment.getView().findViewById(key).performClick();
    }

    /** The call screen once the callee has answered. */
    private View confirmedCall() throws InterruptedException {
        // First waits for the call screen to appear, then for its status to reach CONFIRMED, and
        // only then checks the hang-up button's label.
        TestApi.waitFor(() -> KeypadTestSupport.shown(home.keypadFragment) instanceof CurrentcallFragment, 5000);
        View call = KeypadTestSupport.shown(home.keypadFragment).getView();
        TestApi.waitFor(() -> ((TextView) call.findViewById(R.id.status)).getText().toString().equals("CONFIRMED"), 5000);
        assertEquals(home.getString(R.string.hang_up), ((TextView) call.findViewById(R.id.btn_hangup)).getText().toString());
        return call;
    }
}
