/*
 * Lets the user pick one image or PDF for the phone number in the "number" argument, previews it,
 * and uploads it as Base64 inside JSON through MyNetwork. The pick buttons start system choosers
 * on the host activity with codes 11101 and 11102. The activity must pass the results to
 * handleActivityResult, which draws the preview and records fileUri and fileType. Save reads the
 * whole file, queues the payload on a new MyNetwork and runs it. The reply arrives in getData,
 * which shows the server's error or confirms and goes back.
 */
package com.peltevan.mylogin.numbers;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.Foreground;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one file, an image or a PDF, for the number passed as "number". The pickers are started
 * from the activity, which hands their results (11101 image, 11102 PDF) to handleActivityResult.
 */
public class FileuploadFragment extends Fragment implements GetResponse {
    /**
     * Log tag taken from the home activity's simple name.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * Replaced on every upload; it is the request whose reply comes back through getData.
     */
    private MyNetwork myNetwork;
    private ImageView imageView;
    /**
     * The picked file and its kind, "image" or "pdf"; null until a pick succeeds.
     */
    private Uri fileUri;
    private String fileType;

    public static FileuploadFragment newInstance(Bundle args) {
        FileuploadFragment fragment = new FileuploadFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.upload_big_file));
        View view = inflater.inflate(R.layout.fragment_fileupload, container, false);

        TextView desc = (TextView) view.findViewById(R.id.footer_desc);
        // The "number" argument is required here and is also sent with the upload.
        desc.setText(getString(R.string.phone_number) + ": " + getArguments().getString("number"));

        imageView = (ImageView) view.findViewById(R.id.imageView1);

        Button buttonAddImage = (Button) view.findViewById(R.id.btnAddImage1);
        buttonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getIntent = new Intent();
                getIntent.setType("image/*");
                getIntent.setAction(Intent.ACTION_GET_CONTENT);
                // Leaving for the picker must not stop SIP.
                Foreground.get().tabHomeActivity.setNoStopSIP(true);
                // Started through the activity, not the fragment, so the activity's
                // onActivityResult receives the plain code 11101 and must forward it to
                // handleActivityResult.
                getActivity().startActivityForResult(Intent.createChooser(getIntent, "Select Picture"), 11101);
            }
        });

        Button buttonAddPdf = (Button) view.findViewById(R.id.btnAddPdf1);
        buttonAddPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getIntent = new Intent();
                getIntent.setType("application/pdf");
                getIntent.setAction(Intent.ACTION_GET_CONTENT);
                // The PDF picker sets the same flag as the image picker before the app leaves for
                // the chooser.
                Foreground.get().tabHomeActivity.setNoStopSIP(true);
                getActivity().startActivityForResult(Intent.createChooser(getIntent, "Select PDF"), 11102);
            }
        });

        Button buttonSave = (Button) view.findViewById(R.id.btn_save);
        buttonSave.setText(getString(R.string.upload_document));
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a pick has succeeded, save only shows a toast.
                if (fileUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.no_file_chosen), Toast.LENGTH_LONG).show();
                    return;
                }
                upload();
            }
        });

        Button buttonCancel = (Button) view.findViewById(R.id.btn_cancel);
        buttonCancel.setText(getString(R.string.go_back));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Shows the picked image, or the first page of the picked PDF. Results other than RESULT_OK
     * are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data leave the earlier choice and preview as they
        // were.
        if (resultCode == RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                if (requestCode == 11101) {
                    // Decodes the whole picked image into memory for the preview.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    imageView.setImageBitmap(bitmap);
                    fileType = "image";
                } else if (requestCode == 11102) {
                    PdfiumCore pdfiumCore = new PdfiumCore(getContext());
                    // Opens the picked PDF read-only through the content resolver.
                    PdfDocument pdfDocument = pdfiumCore.newDocument(getActivity().getContentResolver().openFileDescriptor(uri, "r"));
                    pdfiumCore.openPage(pdfDocument, 0);
                    // Page size is in PDF points and is used as pixels: an A4 page, 595 by 842
                    // points, gives a 595 by 842 bitmap.
                    int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                    int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Draws page 0 over the whole bitmap, starting at its top-left corner.
                    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);
                    pdfiumCore.closeDocument(pdfDocument);
                    imageView.setImageBitmap(bitmap);
                    fileType = "pdf";
                }
                // Reached only when the preview step did not throw, so a failed pick keeps the
                // earlier fileUri and fileType together.
                fileUri = uri;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.file_pick_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the file's bytes as they are, Base64 encoded.
     */
    private void upload() {
        myNetwork = new MyNetwork("upload_document", true, getActivity());
        myNetwork.getResponse = this;
        JSONObject params = new JSONObject();
        try {
            // The whole file is held in memory, and Base64 adds about a third: 3 MB of file
            // becomes about 4 MB of text, plus the line breaks DEFAULT inserts.
            byte[] file = MyObject.readAll(getActivity().getContentResolver().openInputStream(fileUri));
            params.put("number", getArguments().getString("number"));
            params.put("file_type", fileType);
            params.put("file", Base64.encodeToString(file, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request still runs if reading or encoding threw, carrying only the fields put before
        // the failure.
        myNetwork.getObjectQ(params);
        myNetwork.execute();
    }

    @Override
    public Void getData(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A "success" of 0 means the server refused; its error_message is logged and shown.
            // Any other value confirms and leaves the screen.
            if (json.getInt("success") == 0) {
                Log.d(TAG, json.getString("error_message"));
                Toast.makeText(getActivity(), json.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.file_upload_done), Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        } catch (JSONException e) {
            // A reply that isn't JSON or lacks a key is only printed, with no toast.
            e.printStackTrace();
        }
        return null;
    }
}
