/*
 * Covers the storefront that an account without service reaches after sign-in. Before each test
 * the API replacement starts and login runs with such an account, which yields a UserActivity. The
 * tests then tap its rows, change the server's live account JSON and refresh, open a message
 * detail, and log out. After each test the server stops and the Singleton's global string goes
 * back to "Unknown", so the next test does not inherit the logout or sign-in state. tap and
 * content both read through user.userFragment's view.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.common.CheckrateFragment;
import com.peltevan.mylogin.common.ContactusFragment;
import com.peltevan.mylogin.common.MessagelistFragment;
import com.peltevan.mylogin.newuser.UserActivity;
import com.peltevan.mylogin.numbers.CountrylistFragment;
import com.peltevan.mylogin.numbers.PlanlistFragment;
import com.peltevan.mylogin.settings.FAQFragment;
import com.peltevan.mylogin.settings.ProfileFragment;
import com.peltevan.mylogin.settings.PurchaseFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/** S10 and S8's second path: the storefront of a signed-in account without service (UserActivity). */
@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {
    private ApiServer server;
    private UserActivity user;

    @Before
    public void signInWithoutService() throws Exception {
        server = TestApi.start();
        // signIn returns whatever activity login started; assigning it to UserActivity fails if
        // this account were sent to home instead.
        user = TestApp.signIn("newuser@example.com", "newuser1");
    }

    @After
    public void stopServer() {
        TestApi.stop(server);
        // The logout test sets this value itself, and the reset keeps every test's starting state
        // the same.
        Singleton.getInstance().setGblStr("Unknown");
    }

    /**
     * Idling before the click lets earlier replies land first. Idling after it commits the
     * fragment transaction the click queued, so TestApp.shown sees the new screen.
     */
    private void tap(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        user.userFragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String content() {
        return ((TextView) user.userFragment.getView().findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void rowsAndButtonsOpenTheirScreens() throws Exception {
        // ids and screens are parallel arrays, so tapping ids[i] must show screens[i]. Both hold
        // eight entries.
        int[] ids = {R.id.buy_credit, R.id.buy_number, R.id.buy_plan, R.id.email_line, R.id.btn_messages,
                R.id.btn_contact_us, R.id.btn_check_rate, R.id.btn_faq};
        Class<?>[] screens = {PurchaseFragment.class, CountrylistFragment.class, PlanlistFragment.class,
                ProfileFragment.class, MessagelistFragment.class, ContactusFragment.class, CheckrateFragment.class,
                FAQFragment.class};
        for (int i = 0; i < ids.length; i++) {
            tap(ids[i]);
            assertEquals(screens[i], TestApp.shown(user.userFragment).getClass());
            // Back is pressed only once the opened screen's request dialog has closed, and back
            // must return the tab to userFragment.
            TestApp.settle();
            user.onBackPressed();
            assertEquals(user.userFragment, TestApp.shown(user.userFragment));
        }
    }

    @Test
    public void noticesFollowTheServerAndRefreshOpensHomeOnceActive() throws Exception {
        // The seeded account has an unread message, so the content text is the message notice and
        // a dialog offers the messages. Its positive button opens the message list.
        assertEquals(user.getString(R.string.user_message_desc), content());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessagelistFragment.class, TestApp.shown(user.userFragment).getClass());
        TestApp.settle();
        user.onBackPressed();

        // account is the server's live JSON, so edits made here change what the next refresh
        // returns.
        JSONObject account = server.account("newuser@example.com");
        account.getJSONArray("messages").getJSONObject(0).put("is_read", "Y");
        tap(R.id.btn_refresh);
        // Once every message is read, the content text switches to the buy notice.
        TestApi.waitFor(() -> content().equals(user.getString(R.string.user_buy_desc)), 15000);

        // An active status with SIP credentials makes the storefront finish on refresh. It then
        // starts the next activity, whose EXTRA_USERNAME must match the sip_username set here.
        account.put("status", "active").put("sip_username", "7001002").put("sip_password", "sipnew22");
        tap(R.id.btn_refresh);
        TestApi.waitFor(user::isFinishing, 15000);
        assertEquals("7001002", shadowOf(user).getNextStartedActivity().getStringExtra(MyObject.EXTRA_USERNAME));
    }

    @Test
    public void messageWithADocumentLinkAndAPhotoKeepsTheStorefrontRunning() throws Exception {
        // Adds a read message with link_type 8, extra data and a photo served by the replacement,
        // then opens its detail directly by id.
        server.account("newuser@example.com").getJSONArray("messages").put(new JSONObject().put("message_id", "305")
                .put("topic", "Your document").put("body", "").put("publish_date", "2025-03-02 10:00:00").put("is_read", "Y")
                .put("link_type", "8").put("extra_data", "14155550123").put("imgurl", server.baseUrl() + "photo.png"));
        Bundle args = new Bundle();
        args.putString("VALUE", "305");
        user.openNewContentFragment("messagedetail", args);
        Fragment detail = TestApp.shown(user.userFragment);
        View screen = detail.getView();
        // The topic fills only when the detail reply arrives, so both buttons are tapped after
        // their labels are set from it.
        TestApi.waitFor(() -> ((TextView) screen.findViewById(R.id.topic)).length() > 0, 15000);
        screen.findViewById(R.id.btn_save).performClick();
        screen.findViewById(R.id.btn_cancel).performClick();
        // After both taps the same detail fragment must still be the tab's screen.
        assertEquals(detail, TestApp.shown(user.userFragment));
    }

    @Test
    public void logOutGoesBackToTheLauncherWithoutTheKey() throws Exception {
        // tap idles the looper, so the logout's effects are done before the checks below.
        tap(R.id.btn_logout);
        assertEquals("Unknown", Singleton.getInstance().getGblStr());
        // Logout stores an empty string under "tdata". A removed key would return the null default
        // and fail this check.
        assertEquals("", user.getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE).getString("tdata", null));
        assertTrue(user.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }
}
