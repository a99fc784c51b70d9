/*
 * Checks how the messaging service handles a push in each app state: home open, home stopped, home
 * destroyed, and a new push token. Every test starts from KeypadTestSupport.signIn, a resumed home
 * screen with audio and SIP allowed. Teardown ends SIP through endSip before stopping the server,
 * because the keypad's statics outlive the activity. Pushes carry a title, text and mode and go
 * straight to onMessageReceived. The tests then read toasts, notifications, started intents and
 * the server's account to see what each path did.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** K10 to K13: push messages with the app open, in the background, with no home screen; a new push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ApiServer server;
    /**
     * Kept so a test can move the home screen through its lifecycle before pushing.
     */
    private ActivityController<TabHomeActivity> controller;
    /**
     * Replaced in the no-home test by the screen the push started, so teardown ends SIP on the one
     * still alive.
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
        KeypadTestSupport.endSip(home);
        TestApi.stop(server);
    }

    @Test
    public void smsPushWhileOpenToastsRefreshesRecentsAndBadges() throws Exception {
        home.selectPage(2);
        ListView list = home.recentcallsFragment.getView().findViewById(R.id.list);
        // Five Recents rows before the push. The record added to the server next makes six once
        // the push has the list reloaded.
        TestApi.waitFor(() -> list.getAdapter().getCount() == 5, 5000);
        JSONObject demo = server.account("demo@example.com");
        demo.getJSONArray("cdr").put(new JSONObject().put("extra", "1006").put("cdr_type", "2").put("type", "sms")
                .put("location", "incoming sms").put("dest", "13105550199").put("destname", "").put("other", "14155550123")
                .put("time", "2025-03-03T08:00:00Z").put("duration", "Received").put("charge", "$0.00").put("addon", "new").put("voicemail", "no"));
        // An unread message gives the Settings tab the badge suffix its title is checked for.
        demo.getJSONArray("messages").getJSONObject(1).put("is_read", "N");

        // Mode bsms with home open shows the incoming SMS toast and refreshes the list and badges
        // in place.
        KeypadTestSupport.push("Incoming SMS", "SMS from 13105550199", "bsms");
        assertEquals(home.getString(R.string.incoming_sms_notice), ShadowToast.getTextOfLatestToast());
        TestApi.waitFor(() -> list.getAdapter().getCount() == 6, 5000);
        TestApi.waitFor(() -> home.tabLayout.getTabAt(3).getText().toString().equals(home.getString(R.string.settings) + " \u2777"), 5000);
    }

    @Test
    public void callPushInBackgroundNotifiesWithTheModesTone() throws Exception {
        // Stopping home clears KeypadFragment.account, as the assertNull confirms, so the push
        // takes the background path.
        controller.pause().stop();
        assertNull(KeypadFragment.account);
        KeypadTestSupport.push("Incoming call", "Call from 12125550187", "cringtone");

        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notice is posted under id 1000.
        Notification shown = shadowOf(notifications).getNotification(1000);
        assertEquals("Call from 12125550187", shown.extras.getString(Notification.EXTRA_TEXT));
        // The channel is named after the mode and plays the raw resource of the same name.
        assertEquals(Uri.parse("android.resource://com.peltevan.mylogin/" + R.raw.cringtone),
                notifications.getNotificationChannel("cringtone").getSound());
        // The push signs in again in the background. Once the account is back and home starts, the
        // incoming call toast shows.
        TestApi.waitFor(() -> KeypadFragment.account != null, 5000);
        controller.start();
        assertEquals(home.getString(R.string.incoming_call_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callPushWithNoHomeSignsInAndOpensHomeOverTheLockScreen() throws Exception {
        // With home destroyed there is no screen to deliver to, so the push has to start one.
        controller.pause().stop().destroy();
        KeypadTestSupport.push("Incoming call", "Call from 12125550187", "lringtone");

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent carries the demo account's username and the push's mode as sound.
        assertEquals("7001001", next.getStringExtra("com.peltevan.mylogin.USERNAME"));
        assertEquals("lringtone", next.getStringExtra("sound"));
        // Gives the tone a 3000 ms length and no preparation delay, so the shadow player can play
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        home = KeypadTestSupport.home(next).get();
        // The home screen opened for an incoming call must show over the lock screen.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(KeypadFragment.myPlayer.isPlaying());
        // Signing in from the push also sets the region that the dialling rules read.
        assertEquals("US", Singleton.getInstance().getRegStr());
    }

    @Test
    public void newPushTokenIsSentAsDevice() throws Exception {
        // The new token reaches the server on the next Settings refresh, here triggered by a pull,
        // and becomes the account's device field.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-7");
        home.selectPage(3);
        KeypadTestSupport.pull(home.settingsFragment.getView().findViewById(R.id.swipeContainer));
        TestApi.waitFor(() -> "push-token-7".equals(server.account("demo@example.com").optString("device")), 5000);
    }
}
