package com.peltevan.mylogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.InputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Runs the program from its launcher under Robolectric; the test starts the server with TestApi. */
public final class TestApp {
    private TestApp() {}

    /** Signs in as the seeded demo account through LoginActivity's form and returns the resumed home screen. */
    public static TabHomeActivity signIn() throws Exception {
        pushToken();
        return signIn("demo@example.com", "demo1234");
    }

    /** Signs in through LoginActivity's form and returns the resumed screen it opens (home, or the storefront). */
    public static <T extends Activity> T signIn(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        TestApi.waitFor(login::isFinishing, 15000);
        return follow(login);
    }

    /**
     * Hands the app a push token as the push service does (onNewToken): with a stored token home asks
     * Firebase for none, so nothing tries to reach the push service's servers.
     */
    public static void pushToken() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
    }

    /** Builds, starts and resumes the activity the app started last (from any of its contexts). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The screen a tab shows now: the content of the host that holds tabRoot (a tab's first screen). */
    public static Fragment shown(Fragment tabRoot) {
        shadowOf(Looper.getMainLooper()).idle();
        return tabRoot.getParentFragment().getChildFragmentManager().findFragmentById(R.id.hosted_fragment);
    }

    /** Answers the picker that a started last with a 9 MB content image whose stream has no bytes ready in advance. */
    public static void pickLargeContentImage(Activity a) {
        Uri big = Uri.parse("content://media/external/images/media/9");
        shadowOf(a.getContentResolver()).registerInputStream(big, new InputStream() {
            private int left = 9 << 20;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }
        });
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(big));
    }

    /** Waits until no request's "Wait.." dialog shows, as a person waits before the next tap. */
    public static void settle() throws InterruptedException {
        TestApi.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) return false;
            }
            return true;
        }, 15000);
    }
}
