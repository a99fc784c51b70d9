/*
 * Reacts only to connectivity changes and boot completion, passing true to
 * HeartbeatFixerUtils.scheduleHeartbeatRequest for a connectivity change and false after boot.
 */
package com.peltevan.mylogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Network state receiver
 *
 * Schedules a heartbeat request on connectivity change or boot
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored, as is any other action.
        if (intent == null) {
            return;
        }

        Log.d("HeartbeatFixerForGCM", "NetworkStateReceiver, intent: " + intent);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            HeartbeatFixerUtils.scheduleHeartbeatRequest(context, true);
        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            HeartbeatFixerUtils.scheduleHeartbeatRequest(context, false);
        }
    }
}
