package com.peltevan.mylogin.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.peltevan.mylogin.LoginActivity;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import apiserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signs the demo account in from the launcher and finds the screens it opens. */
final class MessagesTestSupport {
    private MessagesTestSupport() {}

    /**
     * LoginActivity, the form, then the TabHomeActivity it starts, on the Settings tab. The push
     * token is stored already, so the home screen asks Firebase for none.
     */
    static TabHomeActivity signIn() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE)
                .edit().putString("token", "push-token").commit();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.btn_login).performClick();
        TestApi.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 15000);
        Intent home = shadowOf(login).getNextStartedActivity();
        TabHomeActivity activity = Robolectric.buildActivity(TabHomeActivity.class, home).setup().get();
        activity.selectPage(3);
        TestApi.waitFor(() -> activity.settingsFragment.getView() != null, 15000);
        return activity;
    }

    /** Runs the looper until a fragment of this class shows a view, and returns it. */
    static <T extends Fragment> T screen(FragmentActivity activity, Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        TestApi.waitFor(() -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null, 15000);
        return type.cast(found[0]);
    }

    private static Fragment find(FragmentManager manager, Class<?> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isResumed() && f.getView() != null) return f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    static void click(Fragment screen, int id) {
        View view = screen.getView().findViewById(id);
        view.performClick();
    }

    /** The demo account's support messages the server holds as unread. */
    static int unread(ApiServer server) throws JSONException {
        JSONArray messages = server.account("demo@example.com").getJSONArray("messages");
        int n = 0;
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("is_read").equals("N")) n++;
        }
        return n;
    }

    /** The label of a row of a list screen (the footer is left out). */
    static String label(ListView rows, int position) {
        return ((SettingsAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter()).getItem(position).label;
    }

    /** Answers the picker the screen started with a PNG file, as the device's picker would. */
    static void pickPhoto(Activity activity) throws IOException {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".png");
        try (InputStream in = ApiServer.class.getResourceAsStream("data/support-photo.png")) {
            Files.write(photo.toPath(), in.readAllBytes());
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }
}
