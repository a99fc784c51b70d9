/*
 * Tests support messages reached from the Settings tab. Before each test the API replacement
 * starts, and after it the server stops. Each test signs in as the seeded account and opens the
 * list or a detail, then checks the labels, the read state the server now holds, and where each
 * detail's buttons lead. One test holds the detail reply until the screen is gone, then lets it
 * land. Another adds one message per link type to the server's live account and checks what the
 * action button opens.
 */
package com.peltevan.mylogin.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.numbers.CountrylistFragment;
import com.peltevan.mylogin.numbers.DocumentFragment;
import com.peltevan.mylogin.settings.FAQFragment;
import com.peltevan.mylogin.settings.NotificationFragment;
import com.peltevan.mylogin.settings.PurchaseFragment;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/** M1, M2: support messages from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
    }

    @Test
    public void listMarksUnreadThenMarkAllRead() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        MessagesTestSupport.click(home.settingsFragment, R.id.btn_messages);
        MessagelistFragment list = MessagesTestSupport.screen(home, MessagelistFragment.class);
        ListView rows = list.getView().findViewById(R.id.list);
        TestApi.waitFor(() -> rows.getAdapter() != null, 15000);
        // Unread messages are labelled with a prefix character, read ones plainly. The Settings
        // tab title carries " ❶" while one message is unread.
        assertEquals("A document for 14155550123", MessagesTestSupport.label(rows, 0));
        assertEquals(MyObject.getEmijoByUnicode(127381) + " Your new number is ready", MessagesTestSupport.label(rows, 1));
        assertEquals(home.getString(R.string.settings) + " ❶", home.tabLayout.getTabAt(3).getText());

        // The last row's btn_cancel starts mark-all-read, and the confirm dialog's positive button
        // sends it.
        rows.getAdapter().getView(rows.getCount() - 1, null, rows).findViewById(R.id.btn_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the reply the list reloads with 4 rows, and row 1 has lost its unread prefix.
        TestApi.waitFor(() -> rows.getCount() == 4 && MessagesTestSupport.label(rows, 1).equals("Your new number is ready"), 15000);
        assertEquals(0, MessagesTestSupport.unread(server));
        // Back on Settings, the account summary no longer counts an unread message.
        home.onBackPressed();
        // Returning to Settings refreshes the account, and the tab title drops its count.
        TestApi.waitFor(() -> home.tabLayout.getTabAt(3).getText().equals(home.getString(R.string.settings)), 15000);
    }

    @Test
    public void detailInTheCallersZoneMarksReadAndItsButtonOpensContactUs() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is put back in finally; otherwise later tests
        // would format dates in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            TabHomeActivity home = MessagesTestSupport.signIn();
            MessagesTestSupport.click(home.settingsFragment, R.id.btn_messages);
            ListView rows = MessagesTestSupport.screen(home, MessagelistFragment.class).getView().findViewById(R.id.list);
            TestApi.waitFor(() -> rows.getAdapter() != null, 15000);
            // Row 1 is the unread message, and opening it is what marks it read on the server.
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            View detail = MessagesTestSupport.screen(home, MessagedetailFragment.class).getView();
            TextView topic = detail.findViewById(R.id.topic);
            TestApi.waitFor(() -> topic.getText().length() > 0, 15000);
            assertEquals("Your new number is ready", topic.getText().toString());
            // The publish date is checked as shown with this default zone in effect.
            assertEquals("2025-02-20 17:00:00", ((TextView) detail.findViewById(R.id.publish_date)).getText().toString());
            assertEquals("14155550123 now rings in the app.", ((TextView) detail.findViewById(R.id.body)).getText().toString());
            assertEquals(0, MessagesTestSupport.unread(server));
            assertEquals(home.getString(R.string.go_back), ((Button) detail.findViewById(R.id.btn_cancel)).getText().toString());
            Button action = detail.findViewById(R.id.btn_save);
            // This message's action button reads contact_us and opens the contact form.
            assertEquals(home.getString(R.string.contact_us), action.getText().toString());
            action.performClick();
            MessagesTestSupport.screen(home, ContactusFragment.class);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void detailReplyAfterLeavingIsDropped() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        // The server holds its message_detail reply until release runs, then answers with a
        // failure.
        Runnable release = TestApi.hold(server, "message_detail", r -> ApiServer.fail("Try again"));
        Bundle args = new Bundle();
        args.putString("VALUE", "301");
        home.openNewContentFragment("messagedetail", args);
        MessagedetailFragment detail = MessagesTestSupport.screen(home, MessagedetailFragment.class);
        // Leaving before the reply arrives; the wait ensures the fragment is detached before land
        // runs the late reply on the main looper.
        home.onBackPressed();
        TestApi.waitFor(() -> !detail.isAdded(), 15000);
        // The test passes only if handling that late failure on a detached fragment throws
        // nothing.
        TestApi.land(release);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void actionButtonFollowsTheLinkType() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        // Each pair maps a link_type to what the action button must open: a fragment class, or the
        // data string of a started activity for types 4 and 9.
        Object[][] links = {{"1", PurchaseFragment.class}, {"2", CountrylistFragment.class}, {"3", FAQFragment.class},
                {"5", NotificationFragment.class}, {"7", DocumentFragment.class},
                {"4", "market://details?id=com.peltevan.mylogin"}, {"9", "https://website.example/admin"}};
        for (Object[] link : links) {
            // Each link gets its own read message with id "40" plus its type, appended to the
            // server's live account. extra_data is a '!'-separated list that the number and
            // document screens read.
            server.account("demo@example.com").getJSONArray("messages").put(new JSONObject()
                    .put("message_id", "40" + link[0]).put("topic", "Link " + link[0]).put("body", "")
                    .put("publish_date", "2025-03-01 10:00:00").put("link_type", link[0]).put("is_read", "Y")
                    .put("extra_data", "14155550188!14155550123!US!415!San Francisco, CA"));
            Bundle args = new Bundle();
            args.putString("VALUE", "40" + link[0]);
            home.openNewContentFragment("messagedetail", args);
            View detail = MessagesTestSupport.screen(home, MessagedetailFragment.class).getView();
            TextView topic = detail.findViewById(R.id.topic);
            // Waiting for this message's own topic avoids acting on the previous detail that may
            // still be shown.
            TestApi.waitFor(() -> topic.getText().toString().equals("Link " + link[0]), 15000);
            detail.findViewById(R.id.btn_save).performClick();
            // A String entry expects an external activity started with that data. Otherwise screen
            // asserts that the tab now shows the expected fragment.
            if (link[1] instanceof String) {
                assertEquals(link[1], shadowOf(home).getNextStartedActivity().getDataString());
            } else {
                MessagesTestSupport.screen(home, (Class<? extends Fragment>) link[1]);
            }
        }
    }
}
