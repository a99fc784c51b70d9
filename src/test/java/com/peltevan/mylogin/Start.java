/*
 * Walks the app from its manifest launcher through sign-in to the home screen and prints what home
 * shows, rather than asserting anything. It starts the API replacement first and stores a push
 * token, then resolves and builds the launcher activity and fills its form. Each TestApi.waitFor
 * pumps the main looper until a condition holds, which lets the sign-in reply finish the login
 * screen and lets the account reply fill Settings. After that, print and texts walk the Settings
 * view tree and write one line per visible row.
 */
package com.peltevan.mylogin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/**
 * The start, an example rather than a test (`mvn test` leaves it out): the app from its manifest, its launcher
 * activity, sign-in with the seeded account against the API server replacement, and what home then shows.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // TestApi.start sets the API address property, so it has to run before the launcher
        // activity is built and sends its first request.
        ApiServer server = TestApi.start();
        System.out.println("API server replacement at " + server.apiUrl());
        // A stored push token keeps home from asking the push service for one while it starts.
        TestApp.pushToken();

        // Limiting the MAIN/LAUNCHER intent to this package makes resolveActivity return the
        // launcher declared in the manifest, not one from another app.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // This makes the intent explicit, so the activity receives the same launching intent it
        // would get from a real launcher.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // Class.forName yields Class<?>, hence the unchecked cast; setup() takes the activity
        // through create, start and resume.
        @SuppressWarnings("unchecked")
        Activity login = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), main)
                .setup().get();
        System.out.println(RuntimeEnvironment.getApplication().getClass().getSimpleName() + " started "
                + login.getClass().getSimpleName() + "; signing in as demo@example.com");

        ((EditText) login.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        // The click sends the sign-in request. The login screen finishes only after the reply is
        // handled on the main looper, and waitFor keeps idling that looper.
        login.findViewById(R.id.btn_login).performClick();
        TestApi.waitFor(login::isFinishing, 15000);
        // follow builds the activity that login started last; if sign-in opened anything other
        // than TabHomeActivity, this assignment throws ClassCastException.
        TabHomeActivity home = TestApp.follow(login);
        TextView email = home.settingsFragment.getView().findViewById(R.id.email);
        // Settings fills the email field from the account reply, so waiting here makes sure the
        // printed rows hold server data and not empty fields.
        TestApi.waitFor(() -> email.getText().length() > 0, 15000);

        System.out.println("Home tabs:");
        for (int i = 0; i < home.tabLayout.getTabCount(); i++) {
            System.out.println("  " + home.tabLayout.getTabAt(i).getText());
        }
        System.out.println("Settings tab:");
        print(home.settingsFragment.getView());
        // stop lets pending requests finish on this test's looper before the server goes away.
        TestApi.stop(server);
    }

    /** Each shown row: its texts side by side. */
    private static void print(View view) {
        // Hidden views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A horizontal LinearLayout prints as one line. For example, a row holding a label and a
        // value prints as "  Label | value".
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            StringBuilder row = new StringBuilder();
            texts(view, row);
            // Rows whose views are all empty or hidden produce no line.
            if (row.length() > 0) System.out.println("  " + row.toString().trim());
        } else if (view instanceof ViewGroup) {
            // Other containers are walked child by child, so nested rows each get a line of their
            // own.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
    }

    /**
     * Walks depth first and appends each visible non-empty text. The " | " separator goes only
     * before the second and later texts, so empty views never leave doubled separators.
     */
    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(row.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }
}
