package com.peltevan.mylogin;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.google.firebase.FirebaseApp;

/**
 * The application: hands its context and resources to code that has neither, and keeps the
 * notices a push leaves for the home screen (display notice: 0 none, 1 call, 2 SMS, 3 other).
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private int displayNotice = 0;
    private boolean dialNotice = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Foreground.init(this);
        // what FirebaseInitProvider does at start on a device, for hosts that start no providers
        FirebaseApp.initializeApp(this);
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Resources getResourses() {
        return instance.getResources();
    }

    public int getDisplayNotice() {
        return displayNotice;
    }

    public void setDisplayNotice(int displayNotice) {
        this.displayNotice = displayNotice;
    }

    public boolean getDialNotice() {
        return dialNotice;
    }

    public void setDialNotice(boolean dialNotice) {
        this.dialNotice = dialNotice;
    }
}
