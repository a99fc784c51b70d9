package com.peltevan.mylogin.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.peltevan.mylogin.TestApp;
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

/** Signs the demo account in from the launcher and finds the screens it opens. */
final class MessagesTestSupport {
    private MessagesTestSupport() {}

    /**
     * LoginActivity, the form, then the TabHomeActivity it starts, on the Settings tab.
     */
    static TabHomeActivity signIn() throws Exception {
        TabHomeActivity activity = TestApp.signIn();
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
