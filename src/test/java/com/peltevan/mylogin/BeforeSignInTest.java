/*
 * Exercises what a signed-out user can reach from LoginActivity: going on without an account, the
 * rate checker, the password reset, and the privacy page. Before each test, start runs a fresh API
 * server and builds a LoginActivity. After each test, stopServer shuts that server down. open
 * clicks a launcher button and uses TestApp.follow to build the activity that the click started.
 * It then reads the fragment placed in R.id.container. Server replies arrive asynchronously, so
 * every assertion on a network result first polls with TestApi.waitFor for up to 15 seconds.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.common.CheckrateFragment;
import com.peltevan.mylogin.common.PrivacyFragment;
import com.peltevan.mylogin.newuser.UserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** S3 to S6: what the launcher offers before signing in, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BeforeSignInTest {
    /**
     * Set in start and passed to TestApi.stop in stopServer, so every test talks to a server
     * started just for it.
     */
    private ApiServer server;
    private LoginActivity login;

    @Before
    public void start() throws Exception {
        // The server comes up before the activity is built, so any request made while the activity
        // sets up already has a server to reach.
        server = TestApi.start();
        // setup() takes the activity through create, start and resume, so its buttons exist when a
        // test looks them up.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        TestApi.stop(server);
    }

    /** Opens one of the launcher's pages and returns the screen it shows. */
    private Fragment open(int button) throws Exception {
        login.findViewById(button).performClick();
        // The activity that follow builds is assigned to ContainerActivity, so a button that
        // starts any other activity fails here with a ClassCastException.
        ContainerActivity container = TestApp.follow(login);
        // Callers cast the result to the page class they expect, so a different page fails at that
        // cast, and an empty container makes the cast return null.
        return container.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void continueWithoutAccountOpensTheStorefrontSignedOut() throws Exception {
        // This button leads to UserActivity rather than ContainerActivity, so open cannot be used
        // for it.
        login.findViewById(R.id.btn_no_account).performClick();
        UserActivity user = TestApp.follow(login);
        assertEquals(1, user.tabLayout.getTabCount());
        assertEquals(user.getString(R.string.welcome_to_peltevan), user.tabLayout.getTabAt(0).getText());
        TextView email = user.userFragment.getView().findViewById(R.id.email);
        assertEquals(user.getString(R.string.setup_email_password), email.getText().toString());
        user.userFragment.getView().findViewById(R.id.btn_messages).performClick();
        // While signed out, the messages button opens a dialog that refuses the request instead of
        // opening messages.
        TextView refused = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(user.getString(R.string.anonymouse_alert), refused.getText().toString());

        // Requests go out for unknown@unknown.com, which the server takes only for its open endpoints.
        user.userFragment.getView().findViewById(R.id.btn_check_rate).performClick();
        ListView rates = TestApp.shown(user.userFragment).getView().findViewById(R.id.list);
        // The wait only needs more than one row, so the exact count below is where a short or long
        // list fails.
        TestApi.waitFor(() -> rates.getCount() > 1, 15000);
        assertEquals(1 + 5, rates.getCount());
    }

    @Test
    public void checkRateListsPopularRatesAndRatesANumber() throws Exception {
        CheckrateFragment screen = (CheckrateFragment) open(R.id.btn_check_rate);
        ListView rates = screen.getView().findViewById(R.id.list);
        TestApi.waitFor(() -> rates.getCount() > 1, 15000);
        assertEquals("United Kingdom", ((MyObject.SettingItem) rates.getItemAtPosition(2)).label);

        EditText number = screen.getView().findViewById(R.id.phone_number);
        TextView result = screen.getView().findViewById(R.id.rate_result);
        // Seven digits are refused at once, so the error is checked right after the click with no
        // wait.
        number.setText("4477009");
        screen.getView().findViewById(R.id.btn_gold).performClick();
        assertEquals(screen.getString(R.string.phone_number_between), number.getError().toString());

        // Twelve digits pass the local check, so the rate comes back from the server and fills
        // rate_result asynchronously.
        number.setText("447700900123");
        screen.getView().findViewById(R.id.btn_gold).performClick();
        TestApi.waitFor(() -> result.getText().length() > 0, 15000);
        // The expected text is compared exactly, including the double space and the cent sign.
        assertEquals("United Kingdom - Mobile 5.5  \u00a2", result.getText().toString());
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmailOnly() throws Exception {
        Fragment screen = open(R.id.btn_forgot_password);
        EditText email = screen.getView().findViewById(R.id.email);
        email.setText("nobody@example.com");
        screen.getView().findViewById(R.id.btn_save).performClick();
        // Robolectric clears recorded toasts between tests, so a non-null text here can only come
        // from this reply.
        TestApi.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals("No account uses this email", ShadowToast.getTextOfLatestToast());

        email.setText("demo@example.com");
        screen.getView().findViewById(R.id.btn_save).performClick();
        // The wait is for an androidx AlertDialog specifically, so another kind of dialog shown
        // meanwhile does not end it.
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Password reset instructions were sent to demo@example.com", message.getText().toString());
    }

    @Test
    public void aPageStaysOneScreenWhenRecreated() throws Exception {
        login.findViewById(R.id.btn_privacy).performClick();
        // The container is built here from the started intent rather than through TestApp.follow,
        // so the controller is kept and recreate can be called on it.
        ActivityController<ContainerActivity> page = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        page.recreate();
        // A back stack count of one shows that recreating the activity did not add the page a
        // second time.
        assertEquals(1, page.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void privacyLoadsItsPage() throws Exception {
        PrivacyFragment screen = (PrivacyFragment) open(R.id.btn_privacy);
        WebView page = screen.getView().findViewById(R.id.webview);
        // The shadow WebView records the last URL passed to it, and contains leaves the host part
        // of that URL unchecked.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("privacy.php?version=1.0&lc=en"));
    }
}
