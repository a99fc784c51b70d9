/*
 * Robolectric tests that start a test API server and sign in before each test, then drive the
 * Advanced settings screen and NetworkStateReceiver. The first test supplies a fake Wi-Fi link
 * with IPv4 and IPv6 default routes and checks the status labels. It then follows the VPN server
 * link through a confirmation dialog, picks an interval and saves the heartbeat, and checks the
 * toast, the enabled receiver and the repeating alarm. The second test checks how the receiver
 * schedules the heartbeat alarm after a connectivity change and after boot.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltevan.mylogin.common.AdvancedFragment;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** K14 and K15: the Advanced screen (IP status, heartbeat, VPN link) and the heartbeat on network change or boot. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedTest {
    private ApiServer server;
    private TabHomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestApi.start();
        // A signed-in TabHomeActivity is needed for every test, since settings live on its pages.
        home = KeypadTestSupport.signIn().get();
    }

    @After
    public void tearDown() {
        // Ends the SIP session before the server goes away.
        KeypadTestSupport.endSip(home);
        TestApi.stop(server);
    }

    @Test
    public void advancedShowsIpStatusOpensVpnAppAndSavesHeartbeat() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties wifi = new LinkProperties();
        wifi.setInterfaceName("wlan0");
        // An IPv4 default route on wlan0; the next line adds an IPv6 default route on the same
        // interface.
        wifi.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), "wlan0"));
        wifi.addRoute(new RouteInfo(new IpPrefix("::/0"), InetAddress.getByName("fe80::1"), "wlan0"));
        // Attached to the active network, so the screen reads this Wi-Fi link.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), wifi);
        home.selectPage(3);
        home.settingsFragment.getView().findViewById(R.id.btn_advanced).performClick();
        View screen = KeypadTestSupport.<AdvancedFragment>shown(home.settingsFragment).getView();
        // With default routes for both families, the screen reports "IPV6" and "yes" for both
        // Wi-Fi checks; there is no cellular link, so that row reads unavailable.
        assertEquals("IPV6", text(screen, R.id.ipv4_ipv6));
        assertEquals(home.getString(R.string.available), text(screen, R.id.has_wifi));
        assertEquals(home.getString(R.string.yes), text(screen, R.id.has_wifi_ipv4));
        assertEquals(home.getString(R.string.yes), text(screen, R.id.has_wifi_ipv6));
        assertEquals(home.getString(R.string.unavailable), text(screen, R.id.has_celluar));

        screen.findViewById(R.id.line_vpn_server).performClick();
        yes();
        // After confirmation, the VPN link opens a market: store page for the VPN app.
        assertEquals("market://details?id=com.vpntt.myvpn", shadowOf(home).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.line_mobile_network).performClick();
        // Item at position 2 is the three-minute choice, as the next assertion checks.
        latest().getListView().performItemClick(null, 2, 2);
        assertEquals("3 " + home.getString(R.string.minutes), text(screen, R.id.mobile_network_interval));
        ((Switch) screen.findViewById(R.id.heartbeat_switch)).setChecked(true);
        screen.findViewById(R.id.btn_save).performClick();
        // Saving asks for confirmation before the setting takes effect.
        yes();

        assertEquals(home.getString(R.string.toast_heartbeat_fixer_on), ShadowToast.getTextOfLatestToast());
        assertTrue(HeartbeatFixerUtils.isHeartbeatFixerEnabled(home));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, home.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(home, NetworkStateReceiver.class)));
        // Three minutes gives a repeat interval of 180000 ms.
        assertEquals(3 * 60000L, alarms().peekNextScheduledAlarm().interval);
        // After saving, the settings fragment itself is the one shown again.
        assertTrue(KeypadTestSupport.shown(home.settingsFragment) == home.settingsFragment);
    }

    @Test
    public void networkChangeOrBootSchedulesTheHeartbeat() {
        Context context = RuntimeEnvironment.getApplication();
        // Enabled first, so the receiver has a heartbeat to schedule.
        HeartbeatFixerUtils.setHeartbeatFixerEnabled(context, true);
        new NetworkStateReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowAlarmManager.ScheduledAlarm change = alarms().getNextScheduledAlarm();
        // A connectivity change fires the alarm at once, repeating every 10 minutes (600000 ms)
        // when no interval has been chosen in this test.
        assertEquals(SystemClock.elapsedRealtime(), change.triggerAtTime);
        assertEquals(10 * 60000L, change.interval);
        new NetworkStateReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After boot, the first trigger is one full interval from now instead of immediate.
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60000L, alarms().getNextScheduledAlarm().triggerAtTime);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Confirms the dialog on screen (its button's listener runs from the main looper). */
    private static void yes() {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's listener is posted to the main looper, so the looper is run until
        // idle for it to take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ShadowAlarmManager alarms() {
        // Shadow of the application's AlarmManager, used to read the alarms the receiver and the
        // save step scheduled.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
