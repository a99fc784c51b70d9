/*
 * Contact-support form that shows sender and recipient, the app version, and topic and body
 * fields. It validates them and sends a "message_send" request whose JSON may also carry an
 * attached photo as a base64 JPEG. The third button depends on the host: under TabHomeActivity it
 * picks a photo after the storage permission checks in mayRequestStorage and
 * onRequestPermissionsResult, and under UserActivity it goes back. The picker is started on the
 * activity, so its result reaches handleActivityResult only when the activity passes it on. That
 * method checks the size, scales the image and shows it in place of the version text. getData then
 * either toasts an error or clears the form and offers the message list.
 */
package com.peltevan.mylogin.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.peltevan.mylogin.Foreground;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactusFragment extends Fragment implements GetResponse {

    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * Kept as a field because mayRequestStorage anchors its Snackbar on it.
     */
    private View view;
    /**
     * Shares its spot with smsPhoto: visible while no photo is attached and hidden while one is
     * shown.
     */
    private TextView mEmailAndVersion;
    private EditText mTopic;
    private EditText mBody;
    /**
     * Its drawable is the only record of the attached photo; the send handler and getData both
     * read it through hasImage.
     */
    private ImageView smsPhoto;

    private MyNetwork myNetwork;

    /**
     * Arguments are set only when non-null; otherwise the fragment keeps none.
     */
    public static ContactusFragment newInstance(Bundle args) {

        ContactusFragment fragment = new ContactusFragment();
        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contactus, container, false);

        getActivity().setTitle(getString(R.string.contact_us)); //change the title bar

        TextView textView = (TextView) view.findViewById(R.id.from);
        // The sender line comes from the Singleton's global string.
        textView.setText(Singleton.getInstance().getGblStr());

        textView = (TextView) view.findViewById(R.id.to);
        textView.setText("support@helpdesk.example");

        mEmailAndVersion = (TextView) view.findViewById(R.id.email_and_version);
        final String version;
        // If the version lookup or formatting fails, the exception is swallowed and the view keeps
        // its layout text.
        try {
            version = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0).versionName;
            String versionAndBuild = String.format(getString(R.string.email_and_version), version);
            mEmailAndVersion.setText(versionAndBuild);
        } catch (Exception e) {
        }

        mTopic = (EditText) view.findViewById(R.id.topic);
        mBody = (EditText) view.findViewById(R.id.body);

        Button sendButton = (Button) view.findViewById(R.id.btn_save);
        sendButton.setText(getString(R.string.send_message));
        sendButton.setOnClickListener(new Button.OnClickListener()  {
            public void onClick(View v)
            {
                // Reset errors.
                mTopic.setError(null);
                mBody.setError(null);

                // Read the entered topic and body.
                String topic = mTopic.getText().toString();
                String body = mBody.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Validate the topic and body.
                if (TextUtils.isEmpty(topic)) {
                    mTopic.setError(getString(R.string.error_field_required));
                    focusView = mTopic;
                    cancel = true;
                } else if (TextUtils.isEmpty(body)) {
                    mBody.setError(getString(R.string.error_field_required));
                    focusView = mBody;
                    cancel = true;
                } else if (!isTopicValid(topic)) {
                    mTopic.setError(getString(R.string.the_topic_is_too_long));
                    focusView = mTopic;
                    cancel = true;
                } else if (!isBodyValid(body)) {
                    mBody.setError(getString(R.string.the_content_is_too_long));
                    focusView = mBody;
                    cancel = true;
                } else if (topic.matches("[0-9]+")) {
                    mTopic.setError(getString(R.string.message_send_all_digits_error));
                    focusView = mTopic;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    // Creates the MyNetwork first so the JSON built below has an instance to go
                    // to.
                    executeServerReq();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("topic", topic);
                        json.put("body", body);

                        // Attach the picked photo as a base64-encoded JPEG
                        if(getActivity() instanceof TabHomeActivity && hasImage(smsPhoto)) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            BitmapDrawable drawable = (BitmapDrawable) smsPhoto.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();
                            // Compress the Bitmap into a ByteArrayOutputStream
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            // Convert to a byte array
                            byte[] imageByteArray = stream.toByteArray();
                            Log.d("xuxuxu:", String.valueOf(imageByteArray.length));
                            // Base64.DEFAULT wraps its output with line breaks, so the encoded
                            // string spans several lines.
                            json.put("image", Base64.encodeToString(imageByteArray, Base64.DEFAULT));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    myNetwork.getObjectQ(json);
                    myNetwork.execute();
                }
            }
        });

        Button faqButton = (Button) view.findViewById(R.id.btn_cancel);
        faqButton.setText(getString(R.string.faq));
        faqButton.setOnClickListener(new Button.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // Hosts other than these two activities ignore the FAQ tap.
                if(getActivity() instanceof TabHomeActivity)
                    ((TabHomeActivity)getActivity()).openNewContentFragment("faq",null);
                else if(getActivity() instanceof UserActivity)
                    ((UserActivity)getActivity()).openNewContentFragment("faq",null);
            }
        });

        final Button goBackButton = (Button) view.findViewById(R.id.btn_goback);
        // Under any other host the button keeps its layout text and gets no listener.
        if(getActivity() instanceof TabHomeActivity) {
            goBackButton.setText(R.string.add_photo);
            goBackButton.setOnClickListener(new Button.OnClickListener()  {
                public void onClick(View v)
                {
                    // Opens the picker at once only when permission is already held. Otherwise the
                    // picker is opened from onRequestPermissionsResult after a grant.
                    if(mayRequestStorage(13001)) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Started through the activity, so the result goes to the activity's
                        // onActivityResult rather than this fragment's.
                        getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), 13001);
                    }
                }
            });
        }
        else if(getActivity() instanceof UserActivity) {
            goBackButton.setText(R.string.go_back);
            goBackButton.setOnClickListener(new Button.OnClickListener()  {
                public void onClick(View v)
                {   //get back to previous fragment
                    getActivity().onBackPressed();
                }
            });
        }

        smsPhoto = (ImageView) view.findViewById(R.id.sms_photo);
        // Starts with no photo shown, so the version text occupies the shared spot.
        smsPhoto.setVisibility(View.INVISIBLE);
        mEmailAndVersion.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Inclusive limit: a 50-character topic passes and 51 fails.
     */
    private boolean isTopicValid(String topic) {
        return topic.length() <= 50;
    }

    private boolean isBodyValid(String body) {
        // Inclusive limit: a 300-character body passes and 301 fails.
        return body.length() <= 300;
    }

    public void executeServerReq() {
        myNetwork = new MyNetwork("message_send", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        JSONObject json;

        try {
            json = new JSONObject (result);
            if(json.getInt("success") == 0) {
                Log.d(TAG, json.getString("error_message"));
                Toast.makeText(getActivity(), json.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                mTopic.setText("");
                mBody.setText("");

                //check if photo is attached
                if(hasImage(smsPhoto)) {
                    smsPhoto.setImageDrawable(null);
                    smsPhoto.setVisibility(View.INVISIBLE);
                    mEmailAndVersion.setVisibility(View.VISIBLE);
                }

                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(getString(R.string.message_sent_title));
                dialog.setMessage(getString(R.string.message_sent_body));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (getActivity() instanceof TabHomeActivity)
                                    ((TabHomeActivity) getActivity()).openNewContentFragment("messagelist", null);
                                else if (getActivity() instanceof UserActivity)
                                    ((UserActivity) getActivity()).openNewContentFragment("messagelist", null);
                            }
                        });
                dialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when the picker can open now: below Android M, where permissions are
     * granted at install, or when READ_EXTERNAL_STORAGE is already held. Otherwise it starts a
     * request and returns false. When a rationale is due, the request waits for the Snackbar's OK.
     */
    private boolean mayRequestStorage(final Integer requestCode) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Reached only from the add-photo button under TabHomeActivity, and relies on Foreground
        // holding that activity. The flag is set before the system permission dialog appears.
        Foreground.get().tabHomeActivity.setNoStopSIP(true);

        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(view, getString(R.string.read_photo_permission),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            // The fragment's own requestPermissions is used so the answer arrives
                            // in this fragment's onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the photo request code is handled. A single permission was asked for, so exactly
        // one granted result is required; a denial does nothing.
        if (requestCode == 13001) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                getActivity().startActivityForResult(Intent.createChooser(intent, "Select File"), requestCode);
            }
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick is ignored. The file size is measured by scheme: a content Uri
        // is counted byte by byte through MyObject.countBytes, and a file Uri uses File.length.
        // Any other scheme, or a failed measurement, leaves the size at 0, so the limit check
        // passes.
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                long fileSize = 0;  //default 0 byte
                Uri result = data.getData();

                //Dynamically retrieve file size for any Android URI
                String scheme = result.getScheme();
                System.out.println("Scheme type "+scheme);
                if ( scheme.equals( ContentResolver.SCHEME_CONTENT ) ) {
                    try{
                        InputStream fis = getActivity().getApplicationContext().getContentResolver().openInputStream(result);
                        fileSize = MyObject.countBytes(fis);
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                } else if (scheme.equals( ContentResolver.SCHEME_FILE ) ) {
                    String path = result.getPath();
                    try{
                        fileSize = new File(path).length();
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // 8388608 is 8 × 1024 × 1024; a file of exactly that size is already rejected.
                if(fileSize >=  8388608) {  // 8 MB limit
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle(getString(R.string.document_fail));
                    dialog.setMessage(getString(R.string.image_too_big));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    return;
                }

                // Any failure from here on, such as an undecodable image, is swallowed and leaves
                // the previous photo state unchanged.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getApplicationContext().getContentResolver(), result);
                Bitmap resizedBitmap = getResizedBitmap(bitmap, 1000);
                // Hides the version text and shows the photo in its place; getData reverses this
                // after a successful send.
                mEmailAndVersion.setVisibility(View.INVISIBLE);
                smsPhoto.setVisibility(View.VISIBLE);
                smsPhoto.setImageBitmap(resizedBitmap);
                Toast.makeText(getActivity(),getString(R.string.add_photo_done), Toast.LENGTH_LONG).show();
            } catch (Exception e) { }
        }

    }

    /**
     * A null drawable gives false, and so does a BitmapDrawable whose bitmap is null. Any other
     * non-null drawable counts as an image.
     */
    private boolean hasImage(@NonNull ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * Sets the long side to maxSize and keeps the aspect ratio; smaller images are scaled up as
     * well. For example, 4000×3000 (ratio 1.333) becomes 1000×750, and 3000×4000 (ratio 0.75)
     * becomes 750×1000. A square falls to the else branch and becomes 1000×1000.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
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
