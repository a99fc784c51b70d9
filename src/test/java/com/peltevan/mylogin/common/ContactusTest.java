/*
 * Sends a support message from Settings with a photo attached, then checks it on the server and in
 * the list. The server starts and stops around each test. The flow runs sign-in, the
 * unread-message offer (declined), filling the form, answering the photo picker and sending. After
 * that the test reads the stored message, fetches its photo bytes from the address the server gave
 * it, and opens the message list from the result dialog.
 */
package com.peltevan.mylogin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/** M3: contact support from Settings, with a photo from the picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactusTest {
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
    public void sendWithPhotoThenTheMessageIsListed() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        // An unread message is waiting, so Settings first offers to read it.
        Button contact = home.settingsFragment.getView().findViewById(R.id.btn_messages);
        // Once this label ends with the character getEmijoByUnicode builds, the account reply has
        // landed, so the contact tap below meets the offer dialog.
        TestApi.waitFor(() -> contact.getText().toString().endsWith(MyObject.getEmijoByUnicode(0x1f195)), 15000);
        MessagesTestSupport.click(home.settingsFragment, R.id.btn_contact_us);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button declines reading the message, and the contact form becomes the tab's
        // screen.
        ContactusFragment form = MessagesTestSupport.screen(home, ContactusFragment.class);
        ((EditText) form.getView().findViewById(R.id.topic)).setText("Calls to Spain");
        ((EditText) form.getView().findViewById(R.id.body)).setText("A call to Madrid dropped after a minute.");

        // The storage permission is granted before the photo button is tapped; pickPhoto then
        // answers the picker that tap started.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MessagesTestSupport.click(form, R.id.btn_goback);
        MessagesTestSupport.pickPhoto(home);
        // A drawable in the preview shows that the picked image was decoded and attached.
        assertTrue(((ImageView) form.getView().findViewById(R.id.sms_photo)).getDrawable() != null);
        MessagesTestSupport.click(form, R.id.btn_save);
        // The progress dialog shows first, so waiting for a non-progress dialog means the send
        // reply has arrived and its result dialog is up.
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 15000);
        // A cleared topic field shows that the form reset after a successful send.
        assertEquals("", ((EditText) form.getView().findViewById(R.id.topic)).getText().toString());

        // The message keeps its photo at the address the server hands out.
        JSONObject sent = server.account("demo@example.com").getJSONArray("messages").getJSONObject(3);
        // Index 3 is where the sent message is expected in the account's list.
        assertEquals("Calls to Spain", sent.getString("topic"));
        try (InputStream in = new URL(sent.getString("imgurl")).openStream()) {
            byte[] jpeg = in.readAllBytes();
            // The first two bytes, read big-endian, must be 0xFFD8, the JPEG start marker, so the
            // photo was stored as a JPEG.
            assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        }

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result dialog's positive button opens the message list, and the new topic is
        // expected in row 1.
        ListView rows = MessagesTestSupport.screen(home, MessagelistFragment.class).getView().findViewById(R.id.list);
        TestApi.waitFor(() -> rows.getAdapter() != null, 15000);
        assertEquals("Calls to Spain", MessagesTestSupport.label(rows, 1));
    }
}
