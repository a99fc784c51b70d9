package com.peltevan.mylogin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The keypad, calls and push tests' way in: signed in from the launcher (push token stored), with audio and SIP allowed. */
final class KeypadTestSupport {
    private KeypadTestSupport() {}

    /** Signs in as the demo account through LoginActivity's form; returns the home screen's controller, resumed. */
    static ActivityController<TabHomeActivity> signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                "android.permission.USE_SIP");
        TestApp.pushToken();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.btn_login).performClick();
        TestApi.waitFor(login::isFinishing, 15000);
        ActivityController<TabHomeActivity> home = home(shadowOf(login).getNextStartedActivity());
        controller.pause().stop().destroy();
        return home;
    }

    static ActivityController<TabHomeActivity> home(Intent intent) throws InterruptedException {
        ActivityController<TabHomeActivity> home = Robolectric.buildActivity(TabHomeActivity.class, intent).setup();
        TestApi.waitFor(() -> KeypadFragment.account != null, 5000);
        return home;
    }

    /** The screen a tab shows now, given the fragment at the tab's root. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(Fragment tabRoot) {
        tabRoot.getParentFragmentManager().executePendingTransactions();
        return (T) tabRoot.getParentFragmentManager().findFragmentById(R.id.hosted_fragment);
    }

    /** Ends what a test left in the SIP statics, so the next home screen starts SIP afresh. */
    static void endSip(Activity home) {
        KeypadFragment.currentCall = null;
        if (home instanceof TabHomeActivity) ((TabHomeActivity) home).keypadFragment.stopSIP();
    }

    /** What a pull on the list does: the layout's refresh listener runs. */
    static void pull(SwipeRefreshLayout swipe) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** A push message as the messaging service receives it. */
    static MyFirebaseMessagingService push(String title, String text, String mode) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("title", title).addData("text", text)
                .addData("mode", mode).build());
        return service;
    }
}
