package com.peltevan.mylogin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;

import java.util.TimeZone;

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
        assertEquals("A document for 14155550123", MessagesTestSupport.label(rows, 0));
        assertEquals(MyObject.getEmijoByUnicode(127381) + " Your new number is ready", MessagesTestSupport.label(rows, 1));
        assertEquals(home.getString(R.string.settings) + " ❶", home.tabLayout.getTabAt(3).getText());

        rows.getAdapter().getView(rows.getCount() - 1, null, rows).findViewById(R.id.btn_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApi.waitFor(() -> rows.getCount() == 4 && MessagesTestSupport.label(rows, 1).equals("Your new number is ready"), 15000);
        assertEquals(0, MessagesTestSupport.unread(server));
        // Back on Settings, the account summary no longer counts an unread message.
        home.onBackPressed();
        TestApi.waitFor(() -> home.tabLayout.getTabAt(3).getText().equals(home.getString(R.string.settings)), 15000);
    }

    @Test
    public void detailInTheCallersZoneMarksReadAndItsButtonOpensContactUs() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            TabHomeActivity home = MessagesTestSupport.signIn();
            MessagesTestSupport.click(home.settingsFragment, R.id.btn_messages);
            ListView rows = MessagesTestSupport.screen(home, MessagelistFragment.class).getView().findViewById(R.id.list);
            TestApi.waitFor(() -> rows.getAdapter() != null, 15000);
            rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
            View detail = MessagesTestSupport.screen(home, MessagedetailFragment.class).getView();
            TextView topic = detail.findViewById(R.id.topic);
            TestApi.waitFor(() -> topic.getText().length() > 0, 15000);
            assertEquals("Your new number is ready", topic.getText().toString());
            assertEquals("2025-02-20 17:00:00", ((TextView) detail.findViewById(R.id.publish_date)).getText().toString());
            assertEquals("14155550123 now rings in the app.", ((TextView) detail.findViewById(R.id.body)).getText().toString());
            assertEquals(0, MessagesTestSupport.unread(server));
            assertEquals(home.getString(R.string.go_back), ((Button) detail.findViewById(R.id.btn_cancel)).getText().toString());
            Button action = detail.findViewById(R.id.btn_save);
            assertEquals(home.getString(R.string.contact_us), action.getText().toString());
            action.performClick();
            MessagesTestSupport.screen(home, ContactusFragment.class);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
