/*
 * Tests the registration-document form for a pending number request, driving the app in
 * Robolectric against a local API server that is started before the test and stopped after it. The
 * test writes a PNG and a one-page A4 PDF into a temporary folder, signs in, and opens the pending
 * request from settings to reach the form. It then checks image scaling, the refusal of an
 * oversize image and the postal-code check. Finally it confirms what the server recorded. The pick
 * helper answers the picker that the form starts, and the image helper reads back what a slot
 * shows.
 */
package com.peltevan.mylogin.numbers;

import static com.peltevan.mylogin.NumbersTestSupport.click;
import static com.peltevan.mylogin.NumbersTestSupport.dialog;
import static com.peltevan.mylogin.NumbersTestSupport.footer;
import static com.peltevan.mylogin.NumbersTestSupport.message;
import static com.peltevan.mylogin.NumbersTestSupport.press;
import static com.peltevan.mylogin.NumbersTestSupport.rows;
import static com.peltevan.mylogin.NumbersTestSupport.screen;
import static com.peltevan.mylogin.NumbersTestSupport.signIn;
import static com.peltevan.mylogin.NumbersTestSupport.tap;
import static com.peltevan.mylogin.NumbersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.TestApp;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** N4: the registration form of a pending request: fetched, checked, filled with an image and a PDF page, sent. */
@RunWith(RobolectricTestRunner.class)
public class NumberDocumentTest {
    /**
     * Gives the test a fresh directory that is removed afterwards, so the picker can be handed
     * real file URIs for the PNG and PDF.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // Each test gets its own server, whose in-memory accounts take the submitted form and the
        // changed request status.
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
        // Resets the singleton's global string to "Unknown" so a value left by this test does not
        // carry into the next test in the same JVM.
        Singleton.getInstance().setGblStr("Unknown");
    }

    /** Taps a slot's add button and answers the picker the app starts with the file. */
    private static void pick(TabHomeActivity home, DocumentFragment form, int button, File file) {
        // The click must come first, because it makes the form start the picker; Robolectric
        // records that intent, and receiveResult answers it with RESULT_OK and the file's URI as
        // data.
        click(form, button);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Bitmap image(DocumentFragment form, int id) {
        // Returns null while the ImageView has no drawable yet, which lets waitFor poll until a
        // slot has been filled.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) form.getView().findViewById(id)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void registrationFormWithImageAndPdfPage() throws Exception {
        // Without this grant the app would be refused reading the picked file URIs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = folder.newFile("id.png");
        // A 1200 x 800 blank PNG; its longer edge scaled to 600 gives the width of 600 checked
        // below (ratio 0.5).
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "png", photo);
        File pdf = folder.newFile("lease.pdf");
        // Try-with-resources closes the PDFBox document once it has been saved to the file.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.save(pdf);
        }

        TabHomeActivity home = signIn();
        click(home.settingsFragment, R.id.line_phone_number);
        MyNumberlistFragment mine = screen(home, MyNumberlistFragment.class);
        // The second row is the pending request: the number, the processing label in parentheses,
        // then the handled text.
        assertEquals("442079460022 (" + home.getString(R.string.processing_dot) + ") | " + home.getString(R.string.did_handled),
                rows(mine, 2).get(1));
        tap(mine, 1);
        NumberinfoFragment info = screen(home, NumberinfoFragment.class);
        Button update = footer(info).findViewById(R.id.btn_save);
        // The footer button shows update_request only once the number's details have loaded, so
        // the test waits for that text before clicking.
        waitFor(() -> update.getText().toString().equals(home.getString(R.string.update_request)));
        update.performClick();

        // form_fetch fills the form; its stored document is an address the server serves.
        DocumentFragment form = screen(home, DocumentFragment.class);
        EditText postal = form.getView().findViewById(R.id.contact_postal);
        // Both conditions come from form_fetch: the stored postal code and the first document,
        // downloaded from the server's address into imageView1.
        waitFor(() -> postal.getText().toString().equals("94105") && image(form, R.id.imageView1) != null);
        pick(home, form, R.id.btnAddImage2, photo);
        // 1200 x 800 scaled so the longer edge is 600 gives 600 x 400.
        assertEquals(600, image(form, R.id.imageView2).getWidth());
        // A 9 MB image from a provider whose stream has no bytes ready in advance is refused.
        click(form, R.id.btnAddImage1);
        TestApp.pickLargeContentImage(home);
        AlertDialog tooBig = dialog(null);
        // The refusal arrives as a dialog; its positive button dismisses it before the next slot
        // is used.
        assertEquals(home.getString(R.string.image_too_big), message(tooBig));
        press(tooBig, AlertDialog.BUTTON_POSITIVE);
        // The PDF's first page is rendered into slot 3 as an image.
        pick(home, form, R.id.btnAddPdf3, pdf);
        // An A4 page (595 x 841 points) drawn one pixel per point, its longer edge then scaled to 600.
        assertEquals(424, image(form, R.id.imageView3).getWidth());
        assertEquals(600, image(form, R.id.imageView3).getHeight());

        // A three-digit postal code is refused on save with a dialog naming the postal rule, so
        // nothing is sent.
        postal.setText("941");
        click(form, R.id.btn_save);
        assertTrue(message(dialog(null)).contains(home.getString(R.string.address_note_postal)));
        postal.setText("94107");
        click(form, R.id.btn_save);
        // With a valid code the first dialog asks for confirmation; its positive button sends the
        // form, and the reply shows a second dialog.
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        AlertDialog done = dialog(null);
        assertEquals(home.getString(R.string.phone_number_process_return), message(done));
        press(done, AlertDialog.BUTTON_POSITIVE);
        // Dismissing the reply returns to the same settings fragment instance the activity holds.
        assertTrue(screen(home, com.peltevan.mylogin.SettingsFragment.class) == home.settingsFragment);

        // Reads the server's side: the first request on the demo account must now be submitted and
        // carry the sent form.
        JSONObject request = server.account("demo@example.com").getJSONArray("requests").getJSONObject(0);
        assertEquals("DID Submitted", request.getString("status"));
        JSONObject sent = request.getJSONObject("form");
        assertEquals("94107", sent.getString("postal"));
        // doc1 keeps the fetched document, while doc2 and doc3 come from the picked image and PDF;
        // none may be empty.
        for (String doc : new String[]{"doc1", "doc2", "doc3"}) assertFalse(sent.getString(doc).isEmpty());
    }
}
