package com.peltevan.mylogin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /**
     * Enables or disables one of the app's own components (a manifest receiver) without killing
     * the app.
     */
    public static void setComponentEnabledSetting(Context context, Class<?> cls, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
