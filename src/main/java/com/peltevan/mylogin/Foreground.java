package com.peltevan.mylogin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether any activity of the app is started, and which TabHomeActivity is live. When the
 * last started activity stops, the app is in the background and SIP is stopped, unless the home
 * activity asked to keep it through setNoStopSIP(true) (a picker, a permission prompt or a share
 * screen is up). The flag is cleared either way.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    /**
     * Number of activities between onStart and onStop.
     */
    private int started = 0;

    /**
     * The resumed home activity; cleared when it is destroyed and by
     * TabHomeActivity.finishTranslation.
     */
    public TabHomeActivity tabHomeActivity;

    /**
     * Called once by the application: registers a new tracker and returns it.
     */
    public static Foreground init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return started > 0;
    }

    public boolean isBackground() {
        return started == 0;
    }

    /**
     * Called from the push thread, so the refresh is posted to the UI thread.
     */
    public void refreshRecentcalls(final TabHomeActivity a) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.recentcallsFragment.refreshRecentcalls();
            }
        });
    }

    public void refreshSettings(final TabHomeActivity a) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.settingsFragment.refreshSettings();
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An instance that finishes in onCreate (the session guard) never resumes, so it is never
        // kept here.
        if (activity instanceof TabHomeActivity) {
            tabHomeActivity = (TabHomeActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        if (started == 0 && tabHomeActivity != null) {
            // Gone to the background: SIP stops unless the home activity asked to keep it.
            // AutoSIP logs in again on the next push.
            if (!tabHomeActivity.noStopSIP) {
                tabHomeActivity.keypadFragment.stopSIP();
            }
            tabHomeActivity.noStopSIP = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == tabHomeActivity) {
            tabHomeActivity = null;
        }
    }
}
