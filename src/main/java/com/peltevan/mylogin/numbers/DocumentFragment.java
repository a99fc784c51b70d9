/*
 * Shows a form where the user enters contact and address details and attaches up to three document
 * images for the phone number passed in the arguments, then uploads everything as one JSON
 * request. On creation it sends a form_fetch request for that number, and getData fills the fields
 * from the reply and starts a DownloadImageTask for each stored document link. Each slot's add
 * buttons check storage permission through mayRequestStorage and start a picker with a
 * slot-specific request code. handleActivityResult turns the picked image, or the first page of a
 * PDF, into a bitmap scaled so its longer side is 600 pixels and puts it in the matching
 * ImageView. Save validates the fields, asks for a declaration, then sends form_update with the
 * fields and every filled slot as Base64 JPEG, and that reply also comes back through getData. The
 * three ImageViews and the shared imageTap flag are the state that ties picking, tapping and
 * uploading together.
 */
package com.peltevan.mylogin.numbers;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.peltevan.mylogin.Foreground;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so a MyNetwork request can hand its server reply to getData;
 * executeServerReq registers this fragment as that receiver before each request is sent.
 */
public class DocumentFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * Starts true and is set false when any slot is cleared or filled from a picker. Nothing shown
     * sets it back, so after the first local change, tapping any of the three images shows the
     * image_no_tap toast instead of opening the full view.
     */
    private Boolean imageTap = true;

    /**
     * Root of the inflated layout, kept because mayRequestStorage anchors its Snackbar to it and
     * getData finds the ImageViews through it; both therefore depend on onCreateView having run
     * first.
     */
    private View view;

    private EditText contactName;
    private EditText contactPhone;
    private EditText contactAddress;
    private EditText contactCity;
    private EditText contactState;
    private EditText contactCountry;
    private EditText contactPostal;
    private EditText contactMemo;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    /**
     * Replaced on every executeServerReq call, so the fetch in onCreateView and each upload from
     * the declaration dialog work on their own fresh instance before calling getObjectQ and
     * execute.
     */
    private MyNetwork myNetwork;

    /**
     * The returned fragment reads number from its arguments in onCreateView, and the upload also
     * reads iso2, area_code, area_name and from, so callers must pass a bundle carrying these.
     * With a null bundle no arguments are set.
     */
    public static DocumentFragment newInstance(Bundle bundle) {
        DocumentFragment fragment = new DocumentFragment();
        if (bundle != null) {

            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_document, container, false);
        getActivity().setTitle(getString(R.string.upload_document));

        contactName = (EditText) view.findViewById(R.id.contact_name);
        contactPhone = (EditText) view.findViewById(R.id.contact_phone);
        contactAddress = (EditText) view.findViewById(R.id.contact_address);
        contactCity = (EditText) view.findViewById(R.id.contact_city);
        contactState = (EditText) view.findViewById(R.id.contact_state);
        contactCountry = (EditText) view.findViewById(R.id.contact_country);
        contactPostal = (EditText) view.findViewById(R.id.contact_postal);
        contactMemo = (EditText) view.findViewById(R.id.contact_memo);

        TextView number_request = (TextView) view.findViewById(R.id.number_request);
        // A plus sign is prepended here for display, so the argument itself is shown after it
        // unchanged.
        number_request.setText(getString(R.string.phone_number_request) + " +" +
                getArguments().getString("number"));

        TextView address_content = (TextView) view.findViewById(R.id.text_address);
        address_content.setText(getString(R.string.contact_address) + " " + MyObject.getEmijoByUnicode(0x2753));
        // Tapping the address label only shows an informational dialog about the address rules and
        // changes no state.
        address_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.notice));
                alertDialog.setMessage(getString(R.string.address_notice));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            }
        });

        imageView1 = (ImageView) view.findViewById(R.id.imageView1);
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty slot ignores taps, so the cast below is reached only when hasImage
                // found a drawable.
                if (!hasImage(imageView1))
                        return;

                if (imageTap) {
                    // The full-size view is opened through the host's openNewContentFragment under
                    // the image key, which needs the host to be a TabHomeActivity and the drawable
                    // to be a BitmapDrawable.
                    Bitmap bitmap = ((BitmapDrawable) imageView1.getDrawable()).getBitmap();

                    Bundle data = new Bundle();
                    // The bitmap travels as a Parcelable in the bundle under the imagebitmap key.
                    data.putParcelable("imagebitmap", bitmap);

                    ((TabHomeActivity) getActivity()).openNewContentFragment("image", data);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.image_no_tap), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button buttonAddImage1 = (Button) view.findViewById(R.id.btnAddImage1);
        buttonAddImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mayRequestStorage returns false while permission is still pending; the picker is
                // then started later from onRequestPermissionsResult with this same code 11001, so
                // the result still targets slot 1.
                if(mayRequestStorage(11001)) {
                    Intent getIntent = new Intent();
                    getIntent.setType("image/*");
                    getIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooserIntent = Intent.createChooser(getIntent, "Select Picture");
                    // Started from the activity rather than the fragment, so the result reaches
                    // the activity's onActivityResult with code 11001 unchanged;
                    // handleActivityResult takes the same three arguments and has to be called
                    // from there for the slot to fill.
                    getActivity().startActivityForResult(chooserIntent, 11001);
                }
            }
        });

        Button buttonAddPdf1 = view.findViewById(R.id.btnAddPdf1);
        buttonAddPdf1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the image picker, but code 11011 sends the result down
                // handleActivityResult's PDF branch, which still fills imageView1.
                if(mayRequestStorage(11011)) {
                    Intent getIntent = new Intent();
                    getIntent.setType("application/pdf");
                    getIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooserIntent = Intent.createChooser(getIntent, "Select PDF");
                    getActivity().startActivityForResult(chooserIntent, 11011);
                }
            }
        });

        Button buttonDelImage1 = (Button) view.findViewById(R.id.btnDelImage1);
        buttonDelImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting a null bitmap makes hasImage report the slot as empty, so doc1 is left
                // out of the next upload.
                imageView1.setImageBitmap(null);
                // The flag is shared, so clearing this one slot turns off tap-to-open for all
                // three slots.
                imageTap = false;
            }
        });

        imageView2 = (ImageView) view.findViewById(R.id.imageView2);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slot 2 follows slot 1's tap handling exactly, opening its own bitmap only while
                // the shared flag is still true.
                if (!hasImage(imageView2))
                    return;

                if (imageTap) {
                    Bitmap bitmap = ((BitmapDrawable) imageView2.getDrawable()).getBitmap();

                    Bundle data = new Bundle();
                    data.putParcelable("imagebitmap", bitmap);

                    ((TabHomeActivity) getActivity()).openNewContentFragment("image", data);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.image_no_tap), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button buttonAddImage2 = (Button) view.findViewById(R.id.btnAddImage2);
        buttonAddImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 2 uses code 11002 for images here and 11022 for PDFs below;
                // handleActivityResult maps both codes to imageView2.
                if(mayRequestStorage(11002)) {
                    Intent getIntent = new Intent();
                    getIntent.setType("image/*");
                    getIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooserIntent = Intent.createChooser(getIntent, "Select Picture");
                    getActivity().startActivityForResult(chooserIntent, 11002);
                }
            }
        });

        Button buttonAddPdf2 = view.findViewById(R.id.btnAddPdf2);
        buttonAddPdf2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mayRequestStorage(11022)) {
                    Intent getIntent = new Intent();
                    getIntent.setType("application/pdf");
                    getIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooserIntent = Intent.createChooser(getIntent, "Select PDF");
                    getActivity().startActivityForResult(chooserIntent, 11022);
                }
            }
        });

        Button buttonDelImage2 = (Button) view.findViewById(R.id.btnDelImage2);
        buttonDelImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with slot 1, doc2 drops out of the upload and tapping is turned off for every
                // slot.
                imageView2.setImageBitmap(null);
                imageTap = false;
            }
        });

        imageView3 = (ImageView) view.findViewById(R.id.imageView3);
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slot 3 repeats the same tap rules for imageView3.
                if (!hasImage(imageView3))
                    return;

                if (imageTap) {
                    Bitmap bitmap = ((BitmapDrawable) imageView3.getDrawable()).getBitmap();

                    Bundle data = new Bundle();
                    data.putParcelable("imagebitmap", bitmap);

                    ((TabHomeActivity) getActivity()).openNewContentFragment("image", data);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.image_no_tap), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button buttonAddImage3 = view.findViewById(R.id.btnAddImage3);
        buttonAddImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 3 uses code 11003 for images and 11033 for PDFs, both mapped to imageView3
                // by handleActivityResult.
                if (mayRequestStorage(11003)) {
                    Intent getIntent = new Intent();
                    getIntent.setType("image/*");
                    getIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooserIntent = Intent.createChooser(getIntent, "Select Picture");
                    getActivity().startActivityForResult(chooserIntent, 11003);
                }
            }
        });

        Button buttonAddPdf3 = view.findViewById(R.id.btnAddPdf3);
        buttonAddPdf3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mayRequestStorage(11033)) {
                    Intent getIntent = new Intent();
                    getIntent.setType("application/pdf");
                    getIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooserIntent = Intent.createChooser(getIntent, "Select PDF");
                    getActivity().startActivityForResult(chooserIntent, 11033);
                }
            }
        });

        Button buttonDelImage3 = (Button) view.findViewById(R.id.btnDelImage3);
        buttonDelImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing slot 3 drops doc3 from the upload and also disables tapping for the
                // other two slots.
                imageView3.setImageBitmap(null);
                imageTap = false;
            }
        });

        Button buttonSave = (Button) view.findViewById(R.id.btn_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read once here; the declaration dialog's callback captures these locals,
                // so edits made while that dialog is open are not sent.
                String str_name = contactName.getText().toString();
                String str_phone = contactPhone.getText().toString();
                String str_address = contactAddress.getText().toString();
                String str_city = contactCity.getText().toString();
                String str_state = contactState.getText().toString();
                String str_country = contactCountry.getText().toString();
                String str_postal = contactPostal.getText().toString();
                String str_memo = contactMemo.getText().toString();

                // The memo is the only field allowed to be empty; any other empty field stops with
                // the generic document_valid_message dialog before the finer length checks run.
                if (str_name.isEmpty() || str_phone.isEmpty() || str_address.isEmpty() ||
                        str_city.isEmpty() || str_state.isEmpty() ||
                        str_country.isEmpty() || str_postal.isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.document_valid_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                    return;
                }

                // The contact phone must not end with the same 8 digits as the requested number
                if (str_name.length() < 3 || str_phone.length() < 8 ||
                        str_phone.substring(str_phone.length() - 8).equals(
                                getArguments().getString("number")
                                        .substring(getArguments().getString("number").length() - 8)) ||
                        str_address.length() < 8 || str_city.length() < 3 || str_state.length() < 2 ||
                        str_country.length() < 3 || str_postal.length() < 4 ||
                        str_memo.length() > 100 || !str_address.matches(".*\\d.*")) {
                    // Each rule is retested on its own so the dialog lists every failure, one
                    // string per line. Example: name Al, postal 123 and address Main Street, with
                    // the other fields valid, give three notes in this order: name, postal, and
                    // address needs a number.
                    String str_note = "";

                    if (str_name.length() < 3)
                        str_note += getString(R.string.address_note_name) + "\n";

                    if (str_phone.length() < 8)
                        str_note += getString(R.string.address_note_phone) + "\n";

                    // The length guard is needed here because this check is not short-circuited by
                    // the phone length rule as in the combined test; a 7-character phone would
                    // give substring a negative start. Example: number 14155550123 and phone
                    // 4155550123 both end in 55550123, so the match note is added.
                    if (str_phone.length() >= 8 && str_phone.substring(str_phone.length() - 8)
                            .equals(getArguments().getString("number")
                                    .substring(getArguments().getString("number").length() - 8)))
                        str_note += getString(R.string.address_note_phone_match) + "\n";

                    if (str_address.length() < 8)
                        str_note += getString(R.string.address_note_address) + "\n";

                    if (str_city.length() < 3)
                        str_note += getString(R.string.address_note_city) + "\n";

                    if (str_state.length() < 2)
                        str_note += getString(R.string.address_note_state) + "\n";

                    if (str_country.length() < 3)
                        str_note += getString(R.string.address_note_country) + "\n";

                    if (str_postal.length() < 4)
                        str_note += getString(R.string.address_note_postal) + "\n";

                    // The memo limit counts characters, so exactly 100 passes and 101 fails.
                    if (str_memo.length() > 100)
                        str_note += getString(R.string.address_memo) + "\n";

                    // matches must cover the whole string, so the surrounding .* let the digit sit
                    // anywhere: 12 Main St passes, Main St fails.
                    if (!str_address.matches(".*\\d.*"))
                        str_note += getString(R.string.address_note_address_number) + "\n";

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.address_note) + "\n\n" + str_note);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                    return;
                }

                // Every rule has passed at this point; nothing is uploaded unless the user
                // confirms this declaration dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.document_alert_title));
                // The fixed declaration text is followed by the localized document_alert_message
                // string.
                alertDialog.setMessage("I declare that the information provided above is accurate. I acknowledge that Voxlane will be processing the information provided in the form for the purpose of identity verification, and will be sharing this information with our telecommunications providers or authorities where required by local law. I understand that phone numbers may be taken out of service inaccurate or false information.\n\n" +
                        getString(R.string.document_alert_message));

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.upload_document),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Must run before getObjectQ and execute below, because it
                                // replaces myNetwork with a new form_update request bound to this
                                // fragment.
                                executeServerReq("form_update");

                                JSONObject params = new JSONObject();
                                try {
                                    // Number metadata comes from the fragment arguments, while the
                                    // form values come from the locals captured when Save was
                                    // tapped.
                                    params.put("number", getArguments().getString("number"));
                                    params.put("iso2", getArguments().getString("iso2"));
                                    params.put("area_code", getArguments().getString("area_code"));
                                    params.put("area_name", getArguments().getString("area_name"));
                                    params.put("from", getArguments().getString("from"));
                                    params.put("name", str_name);
                                    params.put("phone", str_phone);
                                    params.put("address", str_address);
                                    params.put("city", str_city);
                                    params.put("state", str_state);
                                    params.put("country", str_country);
                                    params.put("postal", str_postal);
                                    params.put("usage_desc", str_memo);

                                    // Only filled slots are sent, so the request may carry any
                                    // subset of doc1, doc2 and doc3. Each bitmap is re-encoded as
                                    // JPEG at quality 100 whether it came from a photo or a
                                    // rendered PDF page, then Base64 with DEFAULT flags, which
                                    // inserts line breaks into the string.
                                    if (hasImage(imageView1)) {
                                        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                                        ((BitmapDrawable) imageView1.getDrawable())
                                                .getBitmap().compress(Bitmap.CompressFormat.JPEG,
                                                100, stream1);
                                        String str_image1 = Base64.encodeToString(stream1.toByteArray(), Base64.DEFAULT);
                                        params.put("doc1", str_image1);
                                    }

                                    if (hasImage(imageView2)) {
                                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                                        ((BitmapDrawable) imageView2.getDrawable())
                                                .getBitmap().compress(Bitmap.CompressFormat.JPEG,
                                                100, stream2);
                                        String str_image2 = Base64.encodeToString(stream2.toByteArray(),
                                                Base64.DEFAULT);
                                        params.put("doc2", str_image2);
                                    }

                                    if (hasImage(imageView3)) {
                                        ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
                                        ((BitmapDrawable) imageView3.getDrawable())
                                                .getBitmap().compress(Bitmap.CompressFormat.JPEG,
                                                100, stream3);
                                        String str_image3 = Base64.encodeToString(stream3.toByteArray(),
                                                Base64.DEFAULT);
                                        params.put("doc3", str_image3);
                                    }

                                } catch (JSONException e) {
                                    // A JSON failure is only logged; the request below still goes
                                    // out with whatever keys were added before it.
                                    e.printStackTrace();
                                }

                                myNetwork.getObjectQ(params);
                                myNetwork.execute();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                // getButton returns null until the dialog has been shown, so the grey text colour
                // can only be applied after show.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        });

        Button buttonCancel = (Button) view.findViewById(R.id.btn_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through the activity's back handling; nothing typed into the form is
                // kept.
                getActivity().onBackPressed();
            }
        });

        // The prefill request sends only the number; its reply reaches getData, which sees a name
        // key and fills the form.
        JSONObject params = new JSONObject();
        try {
            params.put("number", getArguments().getString("number"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called first because it creates the myNetwork instance that getObjectQ and execute then
        // use.
        executeServerReq("form_fetch");
        myNetwork.getObjectQ(params);
        myNetwork.execute();

        return view;
    }

    // Request codes: 11001, 11002, 11003 pick images; 11011, 11022, 11033 pick PDFs
    private boolean mayRequestStorage(Integer requestCode) {
        // Before Android 6.0 storage permission is granted at install time, so the picker can open
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Returns true only when the picker can open now; every false return means a permission
        // request is pending or waiting on the Snackbar, and the caller must not start the picker.
        if (getActivity().checkSelfPermission(READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        // Sets the noStopSIP flag on the tab activity held by Foreground before any permission UI
        // appears, on both the rationale path and the direct-request path.
        Foreground.get().tabHomeActivity.setNoStopSIP(true);

        // After an earlier denial the system asks for a rationale, so an indefinite Snackbar
        // explains the need and only its OK action issues the request with the same requestCode.
        if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
            Snackbar.make(view, getString(R.string.read_photo_permission),
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, requestCode);
                        }
                    }).show();

        } else
            requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, requestCode);

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Restarts the picker that mayRequestStorage deferred, reusing the request code so the
        // later result still lands in the right slot. A denial, or a result array without exactly
        // one entry, does nothing.
        if (requestCode == 11001 || requestCode == 11002 || requestCode == 11003) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent getIntent = new Intent();
                getIntent.setType("image/*");
                getIntent.setAction(Intent.ACTION_GET_CONTENT);

                Intent chooserIntent = Intent.createChooser(getIntent, "Select Picture");
                getActivity().startActivityForResult(chooserIntent, requestCode);
            }
        }

        // PDF codes restart the PDF picker instead; the two code sets do not overlap, so at most
        // one branch runs per result.
        if (requestCode == 11011 || requestCode == 11022 || requestCode == 11033) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent getIntent = new Intent();
                getIntent.setType("application/pdf");
                getIntent.setAction(Intent.ACTION_GET_CONTENT);

                Intent chooserIntent = Intent.createChooser(getIntent, "Select PDF");
                getActivity().startActivityForResult(chooserIntent, requestCode);
            }
        }
    }

    public void handleActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        // A cancelled picker or a missing Intent changes nothing. Image codes size-check and
        // decode the file, PDF codes render page 0, and both end by scaling to 600 and clearing
        // imageTap.
        if (result == RESULT_OK && data != null) {
            if (requestCode == 11001 || requestCode == 11002 || requestCode == 11003) {
                try {
                    Uri uri = data.getData();

                    // Size stays 0 when the scheme is neither content nor file, or when measuring
                    // fails, so such picks pass the size check below. A null URI or scheme throws
                    // and lands in the outer catch, which shows the add_pdf_notice dialog.
                    Long size = 0L;
                    String scheme = uri.getScheme();
                    System.out.println("Scheme type " + scheme);
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        try {
                            InputStream fileInputStream = getActivity().getApplicationContext()
                                    .getContentResolver().openInputStream(uri);
                            // For content URIs the size comes from MyObject.countBytes over a
                            // freshly opened stream, since such a URI has no file path to ask for
                            // a length.
                            size = MyObject.countBytes(fileInputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                        String filePath = uri.getPath();
                        try {
                            File file = new File(filePath);
                            size = file.length();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Images of 8 MB or more are rejected
                    if (size >= 8388608L) {
                        // 8388608 is 8 × 1024 × 1024 and the test is >=, so a file of exactly that
                        // many bytes is already refused; the slot keeps whatever image it had
                        // before.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getString(R.string.document_fail));
                        alertDialog.setMessage(getString(R.string.image_too_big));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        return;
                    }

                    // Decoding happens only after the size check, so a refused file is never
                    // loaded; a decoding failure falls to the catch below.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity()
                            .getApplicationContext().getContentResolver(), uri);

                    // Scaled before display so both the shown bitmap and the JPEG later built from
                    // it have 600 pixels on their longer side.
                    bitmap = getResizedBitmap(bitmap, 600);

                    if (requestCode == 11001) {
                        imageView1.setImageBitmap(bitmap);
                    } else if (requestCode == 11002) {
                        imageView2.setImageBitmap(bitmap);
                    } else if (requestCode == 11003) {
                        imageView3.setImageBitmap(bitmap);
                    }

                    // A successful pick in any slot turns off tap-to-open for all three slots.
                    imageTap = false;
                } catch (Exception e) {
                    // Image failures reuse the same add_pdf_notice message as the PDF branch.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.add_pdf_notice));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }

            if (requestCode == 11011 || requestCode == 11022 || requestCode == 11033) {
                try {
                    Uri uri = data.getData();
                    // Only page 0 is opened and rendered; a file that cannot be opened or rendered
                    // ends in the catch below.
                    PdfiumCore pdfiumCore = new PdfiumCore(getContext());
                    PdfDocument pdfDocument = pdfiumCore
                            .newDocument(getActivity().getContentResolver()
                            .openFileDescriptor(uri, "r"));
                    pdfiumCore.openPage(pdfDocument, 0);

                    // The page size in points is used directly as the pixel size, so page 0 is
                    // drawn at one pixel per point before scaling. Example: a 595 × 842 point page
                    // renders at 595 × 842 and then scales to 424 × 600.
                    int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                    int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);
                    Bitmap bitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0,
                            0, 0, width, height);

                    bitmap = getResizedBitmap(bitmap, 600);

                    // The request code picks the slot: 11011 for the first, 11022 for the second
                    // and 11033 for the third.
                    if (requestCode == 11011) {
                        imageView1.setImageBitmap(bitmap);
                    } else if (requestCode == 11022) {
                        imageView2.setImageBitmap(bitmap);
                    } else if (requestCode == 11033) {
                        imageView3.setImageBitmap(bitmap);
                    }

                    imageTap = false;

                    pdfiumCore.closeDocument(pdfDocument);
                } catch (Exception e) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.add_pdf_notice));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Builds a fresh MyNetwork for the given request type and points its getResponse at this
     * fragment, so the reply to that request comes back through getData. Callers then pass their
     * parameters with getObjectQ and call execute.
     */
    public void executeServerReq(String requestType) {
        myNetwork = new MyNetwork(requestType, true, getActivity());
        myNetwork.getResponse = DocumentFragment.this;
    }

    /**
     * Tells replies apart by shape: success 0 shows the server's error_message, a successful reply
     * with a name key is treated as the form_fetch prefill, and any other successful reply is
     * treated as the upload result. Returns null because the interface's return type is Void.
     */
    @Override
    public Void getData(String result) {
        // A reply that comes after the screen was left has no activity to show it.
        if (!isAdded()) return null;
        JSONObject json;
        try {
            json = new JSONObject(result);

            // getInt throws if success is missing or not numeric, and the catch at the end only
            // logs that.
            Integer success = json.getInt("success");
            if (success == 0) {
                Log.d(TAG, json.getString("error_message"));
                Toast.makeText(getActivity(), json.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                if (json.has("name")) {
                    // A missing key throws JSONException, so a prefill lacking any of these or
                    // doc1 to doc3 stops at that key with the earlier fields already filled.
                    contactName.setText(json.getString("name"));
                    contactPhone.setText(json.getString("phone"));
                    contactAddress.setText(json.getString("address"));
                    contactCity.setText(json.getString("city"));
                    contactState.setText(json.getString("state"));
                    contactCountry.setText(json.getString("country"));
                    contactPostal.setText(json.getString("postal"));
                    contactMemo.setText(json.getString("usage_desc"));

                    // Each non-empty docN value is used as a URL and loaded off the main thread
                    // into its slot; an empty string leaves that slot as it is.
                    if (!json.getString("doc1").isEmpty()) {
                        new DownloadImageTask((ImageView) view.findViewById(R.id.imageView1))
                                .execute(json.getString("doc1"));
                    }

                    if (!json.getString("doc2").isEmpty()) {
                        new DownloadImageTask((ImageView) view.findViewById(R.id.imageView2))
                                .execute(json.getString("doc2"));
                    }

                    if (!json.getString("doc3").isEmpty()) {
                        new DownloadImageTask((ImageView) view.findViewById(R.id.imageView3))
                                .execute(json.getString("doc3"));
                    }

                } else {
                    ((TabHomeActivity) getActivity()).settingsFragment.refreshSettings();

                    // The settings tab has already been refreshed before this dialog, and OK calls
                    // the activity's onBackAll rather than just dismissing.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    // Not cancelable, so the back key or an outside tap cannot skip the onBackAll
                    // step.
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.phone_number_process_return));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((TabHomeActivity) getActivity()).onBackAll();
                                }
                            });
                    alertDialog.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each instance downloads one bitmap from the URL passed to execute and sets it on the
     * ImageView chosen at construction. A failed download yields null, which clears that slot.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs on a background thread; only urls[0] is used.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread, where the ImageView may be updated.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * A slot counts as filled when it has a drawable and, for a BitmapDrawable, a non-null bitmap;
     * other drawable types count as filled. setImageBitmap(null) can leave a BitmapDrawable
     * holding no bitmap, which is why the bitmap is checked as well as the drawable.
     */
    private boolean hasImage(@NonNull ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable) drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * Fixes the longer side at maxSize and keeps the aspect ratio. Example: 1200 × 800 gives ratio
     * 1.5, so width 600 and height (int)(600 / 1.5) = 400, while 800 × 1200 gives 400 × 600. A
     * square image takes the else branch and becomes maxSize on both sides, and smaller images are
     * enlarged in the same way.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
