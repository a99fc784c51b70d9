/*
 * Drives the SMS form of the Settings tab end to end under Robolectric against a local ApiServer
 * that each test starts fresh and stops afterwards, then checks both the screen and the account
 * the server stores. Most tests sign in, open the form through open, which waits until the sender
 * spinner has more than one entry, fill the number and body through confirm and accept the
 * confirmation dialog. Success is read from the latest toast, and the outcome from the demo
 * account's credit and its cdr array, where index 5 is the record the send adds.
 */
package com.peltevan.mylogin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.TestApp;
import com.peltevan.mylogin.numbers.CountrycodelistFragment;
import com.peltevan.mylogin.settings.PurchaseFragment;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** M4: send an SMS from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // A new server for each test keeps credit, cdr and number edits made by one test out of
        // the next.
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
    }

    @Test
    public void sendFromOwnNumberToAPickedCountry() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        View form = open(home);
        // The form starts on the account's own number, and the prefix shows that number's calling
        // code.
        assertEquals("+14155550123", ((Spinner) form.findViewById(R.id.from_list)).getSelectedItem());
        assertEquals("+1", text(form, R.id.prefix));

        // Clicking the prefix opens the country code list; the search text "(GB)" is expected to
        // leave the United Kingdom as row 0, which is then clicked.
        form.findViewById(R.id.prefix).performClick();
        View codes = MessagesTestSupport.screen(home, CountrycodelistFragment.class).getView();
        ((EditText) codes.findViewById(R.id.etSearchContacts)).setText("(GB)");
        ListView rows = codes.findViewById(R.id.contactsList);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // The pick returns straight to the SMS form while the Settings list is not resumed, so
        // open only waits for the form again.
        form = open(home);
        assertEquals("+44", text(form, R.id.prefix));
        assertEquals(" United Kingdom", text(form, R.id.display_country));

        confirm(form, "7700900123", "See you at eight").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApi.waitFor(() -> home.getString(R.string.sms_sent_successfully).equals(ShadowToast.getTextOfLatestToast()), 15000);
        JSONObject demo = server.account("demo@example.com");
        assertEquals("$12.45", demo.getString("credit"));
        JSONObject sms = demo.getJSONArray("cdr").getJSONObject(5);
        // The stored destination joins the picked code without its plus to the typed number (44 +
        // 7700900123 = 447700900123), and the other field is the own sender without its plus.
        assertEquals("outgoing sms|447700900123|14155550123|See you at eight", sms.getString("location") + "|"
                + sms.getString("dest") + "|" + sms.getString("other") + "|" + sms.getString("message"));
    }

    @Test
    public void photoFromAPlusOneNumber() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        View form = open(home);
        Button photo = form.findViewById(R.id.btn_right);
        assertEquals(home.getString(R.string.add_photo), photo.getText().toString());
        // The read permission is granted before the button is clicked, and pickPhoto then answers
        // the picker that the click started.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photo.performClick();
        MessagesTestSupport.pickPhoto(home);
        // A drawable on sms_photo shows the picked image was loaded into the form.
        assertTrue(((ImageView) form.findViewById(R.id.sms_photo)).getDrawable() != null);

        confirm(form, "4155550199", "Our new door").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApi.waitFor(() -> home.getString(R.string.sms_sent_successfully).equals(ShadowToast.getTextOfLatestToast()), 15000);
        JSONObject demo = server.account("demo@example.com");
        assertEquals("$12.30", demo.getString("credit"));
        JSONObject mms = demo.getJSONArray("cdr").getJSONObject(5);
        assertEquals("mms", mms.getString("type"));
        // The first media uri of the mms record is opened as a URL and its first byte compared
        // with 0xFF, showing the server holds the uploaded data.
        try (InputStream in = new URL(mms.getJSONArray("medias").getJSONObject(0).getString("uri")).openStream()) {
            assertEquals(0xFF, in.read());
        }
    }

    @Test
    public void premiumSendFromUnknownUntilTheCreditIsShort() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        // Credit is cut to $0.15 so one premium send at $0.10 succeeds and leaves $0.05, and a
        // second one is refused.
        server.account("demo@example.com").put("credit", "$0.15");
        View form = open(home);
        ((Spinner) form.findViewById(R.id.from_list)).setSelection(1);
        Button premium = form.findViewById(R.id.btn_right);
        // Sender index 1 is the entry after the own number; with it selected the right button
        // becomes the premium send button, which this wait checks.
        TestApi.waitFor(() -> premium.getText().equals(home.getString(R.string.premium_send)), 15000);
        ((EditText) form.findViewById(R.id.topic)).setText("2125550187");
        ((EditText) form.findViewById(R.id.body)).setText("Running late");

        // Premium sends skip confirm: the button is clicked directly and the dialog it shows is
        // accepted.
        premium.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApi.waitFor(() -> home.getString(R.string.sms_sent_successfully).equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("$0.05", server.account("demo@example.com").getString("credit"));
        // With the non-own sender the record's other field is "Unknown".
        assertEquals("Unknown", server.account("demo@example.com").getJSONArray("cdr").getJSONObject(5).getString("other"));

        premium.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused second send ends with the button visible again and a new dialog showing,
        // whose text gives both the $0.05 credit and the $0.10 price.
        TestApi.waitFor(() -> premium.getVisibility() == View.VISIBLE && ShadowDialog.getLatestDialog().isShowing(), 15000);
        AlertDialog shortOfCredit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your credit of $0.05 is not enough for this message ($0.10). Please buy more credit.",
                ((TextView) shortOfCredit.findViewById(android.R.id.message)).getText().toString());
        // The notice's positive button leads to the purchase screen.
        shortOfCredit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MessagesTestSupport.screen(home, PurchaseFragment.class);
        // The cdr count stays 6, the five earlier records plus the first premium send, so the
        // refused send left no record.
        assertEquals(6, server.account("demo@example.com").getJSONArray("cdr").length());
    }

    @Test
    public void aPhotoStaysOnlyWithTheSenderItWasAddedFor() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        // A second number is added on the server before the form loads, so the spinner lists it at
        // index 1.
        server.account("demo@example.com").getJSONArray("numbers").put(new JSONObject().put("name", "16505550100"));
        View form = open(home);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.btn_right).performClick();
        MessagesTestSupport.pickPhoto(home);
        ((Spinner) form.findViewById(R.id.from_list)).setSelection(1);
        // The photo was picked while the own number was selected; switching to the added number
        // brings back the message_sms view, which this wait checks.
        TestApi.waitFor(() -> form.findViewById(R.id.message_sms).getVisibility() == View.VISIBLE, 15000);
        assertEquals("+16505550100", ((Spinner) form.findViewById(R.id.from_list)).getSelectedItem());

        confirm(form, "4155550199", "No photo").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApi.waitFor(() -> home.getString(R.string.sms_sent_successfully).equals(ShadowToast.getTextOfLatestToast()), 15000);
        // The send from the added number is stored as type sms, so the photo picked for the other
        // sender did not go with it.
        assertEquals("sms", server.account("demo@example.com").getJSONArray("cdr").getJSONObject(5).getString("type"));
    }

    @Test
    public void aPickedPhotoOfEightMegabytesIsRefused() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        View form = open(home);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.btn_right).performClick();
        // pickLargeContentImage answers the picker with a large image; the form shows
        // image_too_big in a dialog.
        TestApp.pickLargeContentImage(home);
        assertEquals(home.getString(R.string.image_too_big), text((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anErrorAfterLeavingTheFormIsAToast() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        // Replies to fromlist are held and set to fail with "Try again"; release lets the held
        // reply through.
        Runnable release = TestApi.hold(server, "fromlist", r -> ApiServer.fail("Try again"));
        MessagesTestSupport.click(home.settingsFragment, R.id.btn_sms);
        SMSFragment sms = MessagesTestSupport.screen(home, SMSFragment.class);
        // Back is pressed while the request is still held, and the wait makes sure the SMS
        // fragment is detached before TestApi.land lets the failure arrive.
        home.onBackPressed();
        TestApi.waitFor(() -> !sms.isAdded(), 15000);
        TestApi.land(release);
        // With no form on screen, the server's error text shows as a toast.
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the SMS form from Settings (again after the country list) once its senders are in. */
    private static View open(TabHomeActivity home) throws Exception {
        // After a country pick the Settings fragment is not resumed and the form is already up, so
        // the button is clicked only when Settings is showing.
        if (home.settingsFragment.isResumed()) MessagesTestSupport.click(home.settingsFragment, R.id.btn_sms);
        View form = MessagesTestSupport.screen(home, SMSFragment.class).getView();
        Spinner senders = form.findViewById(R.id.from_list);
        // Waiting for more than one sender keeps tests that select index 1 or read the selected
        // sender from running before the list is filled.
        TestApi.waitFor(() -> senders.getAdapter() != null && senders.getAdapter().getCount() > 1, 15000);
        return form;
    }

    private static AlertDialog confirm(View form, String number, String text) {
        ((EditText) form.findViewById(R.id.topic)).setText(number);
        ((EditText) form.findViewById(R.id.body)).setText(text);
        form.findViewById(R.id.btn_save).performClick();
        // The latest dialog after the save click is the confirmation; callers press its positive
        // button to send.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog) {
        // An AlertDialog's message text sits in the standard android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
