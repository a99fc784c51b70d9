/*
 * Checks signing in, staying signed in and the guard that sends a signed-out user back to the
 * launcher, by driving LoginActivity and TabHomeActivity with Robolectric against the API server
 * replacement. Each test starts the server before it runs and stops it afterwards. Results are
 * read from the Singleton's stored email and region, from the started intents, from toasts, and
 * from the "com.peltevan.mylogin.keys" preferences, which hold the saved "username" and "tdata"
 * key. The stored-key tests write those preferences before building the launcher, then wait for
 * the launcher to finish on its own.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** S1 sign in, S2 stay signed in, S7 the session guard: from the launcher against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Replaced for every test by startServer and handed back to TestApi.stop, so no test sees
     * another test's server state.
     */
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stopServer() {
        TestApi.stop(server);
        // Puts the email back to "Unknown", the value a signed-out session shows, so the next test
        // does not start with this test's user.
        Singleton.getInstance().setGblStr("Unknown");
    }

    @Test
    public void signInOpensHomeWithFourTabs() throws Exception {
        TabHomeActivity home = TestApp.signIn();
        assertEquals(4, home.tabLayout.getTabCount());
        assertEquals("demo@example.com", Singleton.getInstance().getGblStr());
        assertEquals("US", Singleton.getInstance().getRegStr());
        // The username extra passed to home is "7001001", not the email, so the two are checked
        // separately.
        assertEquals("7001001", home.getIntent().getStringExtra(MyObject.EXTRA_USERNAME));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        email.setText("demo@example.com");
        // The password is still empty here, so the click must set the required-field error and
        // send nothing to the server.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The server's reply arrives asynchronously, so the test waits for any toast before
        // comparing its text with the server's message.
        TestApi.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedKeySignsInAtOnce() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE)
                .edit().putString("username", "demo@example.com").putString("tdata", MyObject.GenKey("demo@example.com")).commit();
        TestApp.pushToken();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No field is filled in, so the login screen finishing means it signed in with the stored
        // key alone; follow then builds the activity it started.
        TestApi.waitFor(login::isFinishing, 15000);
        TabHomeActivity home = TestApp.follow(login);
        assertEquals(4, home.tabLayout.getTabCount());
    }

    @Test
    public void accountWithoutServiceOpensUserActivityWithItsStatus() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE)
                .edit().putString("username", "newuser@example.com").putString("tdata", MyObject.GenKey("newuser@example.com")).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestApi.waitFor(login::isFinishing, 15000);
        // peekNextStartedActivity reads the intent without removing it; the user screen receives
        // the account's status as the "VALUE" extra.
        assertEquals("NewMessage", shadowOf(login).peekNextStartedActivity().getStringExtra("VALUE"));
    }

    @Test
    public void homeWhileSignedOutHandsOverToLogin() {
        TabHomeActivity home = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
        // With no signed-in user, home finishes during setup before building its tabs, so
        // tabLayout stays null and LoginActivity is started instead.
        assertTrue(home.isFinishing());
        assertNull(home.tabLayout);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutFromSettingsClearsTheKeyAndStaysOut() throws Exception {
        TabHomeActivity home = TestApp.signIn();
        home.settingsFragment.getView().findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm click only posts work, so the main looper is idled before the sign-out state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown", Singleton.getInstance().getGblStr());
        SharedPreferences keys = home.getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
        // The key is overwritten with "" rather than removed; a removed key would read as the null
        // default.
        assertEquals("", keys.getString("tdata", null));
        assertTrue(home.isFinishing());

        LoginActivity login = TestApp.follow(home);
        // A wait dialog would mean the new login screen tried to sign in again with a stored key;
        // it must not, and it must stay open for input.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(login.isFinishing());
    }
}
