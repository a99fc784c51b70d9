package com.peltevan.mylogin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Keeps the push connection alive: while enabled, an alarm sends the heartbeat broadcast at the
 * interval set for the current network. Intervals are minutes, kept as strings in the default
 * preferences (AdvancedFragment shows them).
 */
public class HeartbeatFixerUtils {
    private static final String PREF_ENABLED = "pref_gcm_heartbeat_enabled";
    private static final String PREF_WIFI = "pref_gcm_heartbeat_interval_wifi";
    private static final String PREF_MOBILE = "pref_gcm_heartbeat_interval_mobile";
    static final String ACTION_HEARTBEAT = "com.google.android.intent.action.GTALK_HEARTBEAT";

    public static boolean isHeartbeatFixerEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ENABLED, false);
    }

    public static void setHeartbeatFixerEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ENABLED, enabled).apply();
        scheduleHeartbeatRequest(context, false);
    }

    public static void setHeartbeatIntervalMillisForWifi(Context context, Integer minutes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_WIFI, minutes.toString()).apply();
    }

    public static void setHeartbeatIntervalMillisForMobile(Context context, Integer minutes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_MOBILE, minutes.toString()).apply();
    }

    /**
     * Re-arms the heartbeat alarm for the current network, or cancels it when the fixer is off or
     * there is no network. After a network change the first heartbeat goes out at once.
     */
    public static void scheduleHeartbeatRequest(Context context, boolean fromNetworkStateChange) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent heartbeat = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_HEARTBEAT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(heartbeat);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (!isHeartbeatFixerEnabled(context) || network == null || !network.isConnected()) {
            return;
        }
        boolean wifi = network.getType() == ConnectivityManager.TYPE_WIFI;
        long interval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(wifi ? PREF_WIFI : PREF_MOBILE, wifi ? "5" : "10")) * 60000L;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (fromNetworkStateChange ? 0 : interval), interval, heartbeat);
    }
}
