/*
 * Tests the image screen, the video screen, and the PDF upload a support message can ask for. The
 * first test follows a message's photo and upload buttons from the detail screen; the server's
 * uploads list must then hold the upload. The second test opens the image and video screens
 * directly with bundles, using a bitmap, a PDF and a clip served by the replacement. shown waits
 * for a bitmap on the image screen, and pdf writes a one-page PDF to a temp file.
 */
package com.peltevan.mylogin.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.numbers.FileuploadFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import apiserver.ApiServer;

/** M5: the image screen, the video screen, and the file upload a support message asks for. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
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
    public void messagePhotoThenUploadAPdfForItsNumber() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        MessagesTestSupport.click(home.settingsFragment, R.id.btn_messages);
        ListView rows = MessagesTestSupport.screen(home, MessagelistFragment.class).getView().findViewById(R.id.list);
        TestApi.waitFor(() -> rows.getAdapter() != null, 15000);
        // Building row 0 with a null convertView makes a fresh row, and clicking it opens that
        // message's detail.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        View detail = MessagesTestSupport.screen(home, MessagedetailFragment.class).getView();
        Button photo = detail.findViewById(R.id.btn_cancel);
        // The button label becomes check_photo only after the detail reply reports a photo, so the
        // click waits for it.
        TestApi.waitFor(() -> photo.getText().equals(home.getString(R.string.check_photo)), 15000);
        photo.performClick();
        // The image screen's bitmap, once loaded, must be 80 pixels wide.
        assertEquals(80, shown(MessagesTestSupport.screen(home, ImageFragment.class)).getWidth());

        // Back returns to the detail, whose save button must by then offer the large-file upload.
        home.onBackPressed();
        Button upload = MessagesTestSupport.screen(home, MessagedetailFragment.class).getView().findViewById(R.id.btn_save);
        TestApi.waitFor(() -> upload.getText().equals(home.getString(R.string.upload_big_file)), 15000);
        upload.performClick();
        View form = MessagesTestSupport.screen(home, FileuploadFragment.class).getView();
        // The form's footer carries the phone number from the message's extra data.
        assertEquals(home.getString(R.string.phone_number) + ": 14155550123", ((TextView) form.findViewById(R.id.footer_desc)).getText().toString());
        form.findViewById(R.id.btnAddPdf1).performClick();
        // The PDF button starts a picker for a result, which is answered here with a file URI
        // pointing at the generated PDF.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf())));
        form.findViewById(R.id.btn_save).performClick();
        // The done toast appears only after the upload reply, so the server record can be read
        // after this point.
        TestApi.waitFor(() -> home.getString(R.string.file_upload_done).equals(ShadowToast.getTextOfLatestToast()), 15000);
        JSONObject stored = server.account("demo@example.com").getJSONArray("uploads").getJSONObject(0);
        // Number and file type are joined into one string, so a single assertion checks both
        // fields.
        assertEquals("14155550123 pdf", stored.getString("number") + " " + stored.getString("file_type"));
        // screen asserts that the tab is back on the detail screen after the upload.
        MessagesTestSupport.screen(home, MessagedetailFragment.class);
    }

    @Test
    public void imageScreenShowsABitmapAndAPdfPageAndTheVideoScreenPlays() throws Exception {
        TabHomeActivity home = MessagesTestSupport.signIn();
        Bundle args = new Bundle();
        // A 30 by 20 bitmap passed as "imagebitmap" must be shown at its own width of 30.
        args.putParcelable("imagebitmap", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        home.openNewContentFragment("image", args);
        assertEquals(30, shown(MessagesTestSupport.screen(home, ImageFragment.class)).getWidth());

        args = new Bundle();
        // server.serve returns the address of the bytes it now serves. The "pdf" type makes the
        // screen render the page, and the expected 200 equals the page width in points that pdf()
        // writes.
        args.putString("uri", server.serve("media/letter.pdf", "application/pdf", Files.readAllBytes(pdf().toPath())));
        args.putString("type", "pdf");
        home.openNewContentFragment("image", args);
        assertEquals(200, shown(MessagesTestSupport.screen(home, ImageFragment.class)).getWidth());

        args = new Bundle();
        // The clip is 16 zero bytes: ShadowVideoView records the URI and the play state and never
        // decodes the media.
        args.putString("uri", server.serve("media/clip.mp4", "video/mp4", new byte[16]));
        home.openNewContentFragment("video", args);
        VideoView video = MessagesTestSupport.screen(home, VideoFragment.class).getView().findViewById(R.id.video);
        ShadowVideoView player = shadowOf(video);
        assertEquals(args.getString("uri"), player.getVideoURIString());
        // START means the screen called start on the VideoView after setting its URI.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    /** Waits for the image screen to show its picture. */
    private static Bitmap shown(Fragment screen) throws InterruptedException {
        // Waits past any non-bitmap drawable, such as an empty image, until a BitmapDrawable is
        // set.
        ImageView image = screen.getView().findViewById(R.id.image);
        TestApi.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 15000);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** A one-page PDF, 200 by 100 points. */
    private static File pdf() throws IOException {
        File file = File.createTempFile("letter", ".pdf");
        // try-with-resources closes the document after save, and each call writes a new temp file.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(200, 100)));
            document.save(file);
        }
        return file;
    }
}
