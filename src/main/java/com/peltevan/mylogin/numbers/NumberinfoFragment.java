/*
 * Shows the details of one phone number or calling plan as a sectioned list with a two-button
 * footer, and sends the server requests that look the number up, buy it, buy a plan, cancel a
 * pending request or upload a document image. onCreateView either builds the list locally, when
 * the "did" argument starts with "us_canada", or sends a number_info request. Every request first
 * calls executeServerReq, which installs a fresh MyNetwork whose reply returns to getData. getData
 * branches on the reply's success code and keys: it fills adapter rows, rewrites the footer
 * buttons and text, shows dialogs, or asks the host activity to open another screen. The item
 * click listener reads the value and sid tags that getData put on each row to pick an explanatory
 * dialog.
 */
package com.peltevan.mylogin.numbers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing GetResponse lets executeServerReq register the fragment as the receiver of
 * MyNetwork replies, which arrive through getData. Screen state is spread across the fields below
 * and the fragment arguments. The arguments are read again in every listener, so "VALUE", "iso2",
 * "area_code", "area_name", "from" and "did" must stay in the bundle for as long as the fragment
 * lives.
 */
public class NumberinfoFragment extends Fragment implements GetResponse {

    /**
     * The tag is taken from TabHomeActivity's simple name, so this fragment's log output appears
     * under that activity's tag rather than its own.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * One code serves both the permission request and the image picker started after a grant, so
     * onRequestPermissionsResult and onActivityResult can match on the same value.
     */
    private static final int REQUEST_EXTERNAL_STORAGE=0;

    /**
     * Holds every row shown in the list. Rows are only ever appended, by onCreateView for plan ids
     * or by getData after a number_info reply. The click listener reads back each row's value and
     * sid to decide which notice to show.
     */
    private SettingsAdapter mAdapter;

    /**
     * Replaced by each executeServerReq call, so it always refers to the most recent request.
     * getObjectQ and execute must be called on it straight after executeServerReq, before any
     * other request replaces it.
     */
    private MyNetwork myNetwork;
    /**
     * Stored by onAttach and passed to every AlertDialog.Builder in this class. It stays null if
     * the fragment is attached to a context that is not an Activity.
     */
    private Activity mActivity;

    /**
     * Footer view appended below the list. Its btn_save, btn_cancel and footer_desc children are
     * reconfigured by getData according to the reply, so their labels and actions depend on which
     * branch ran last.
     */
    private LinearLayout footer;
    /**
     * Explanation text in the footer. The plan branch and the document branch replace its text,
     * while the status branch appends to it, so several DID replies on one screen accumulate text.
     */
    private TextView desc;

    /**
     * Kept so mayRequestStorage can anchor its Snackbar to the fragment's root view.
     */
    private View view;

    /**
     * Setup fee from the last number_info reply, or an empty string when that fee was "0". It is
     * forwarded as "sm" to the purchase screen when credit runs short, and it is null if no info
     * reply has arrived yet.
     */
    private String setup_amount;
    /**
     * Monthly fee text from the last number_info reply. It is forwarded as "mm" to the purchase
     * screen alongside the setup fee, and it is null until such a reply sets it.
     */
    private String monthly_amount;

    /**
     * Attaches the bundle only when it is non-null. onCreateView reads getArguments() with no null
     * check, so callers must always supply a bundle holding at least "VALUE".
     */
    public static NumberinfoFragment newInstance(Bundle args) {
        NumberinfoFragment fragment = new NumberinfoFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Adds nothing to the base lifecycle step; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list and footer, then either fills the rows for a plan right away or leaves the
     * list empty until getData receives the number_info reply. Listeners attached here read the
     * adapter rows lazily, so they work for rows added later by getData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as the fragment framework adds the returned
        // view itself.
        view = inflater.inflate(R.layout.fragment_sublist, container, false);

        // A separate inflater is obtained for the footer. The footer is inflated with a null
        // parent because addFooterView below is what places it in the list.
        LayoutInflater minflater = getLayoutInflater(savedInstanceState);
        footer = (LinearLayout) minflater.inflate(R.layout.fragment_footer, null);

        // Looked up once and kept in a field, since getData writes to it after the reply arrives.
        desc = footer.findViewById(R.id.footer_desc);

        getActivity().setTitle(getString(R.string.phone_number_detail));

        // The adapter is created empty. Whether rows come from this method or from getData depends
        // on the "did" check that follows.
        mAdapter = new SettingsAdapter(getContext(), 6);

        // Chooses the server path unless "did" starts with "us_canada". For example, a null "did",
        // "abc" (shorter than nine characters) or "eu_plan" all fetch number_info, while
        // "us_canada" and "us_canada_india" both pass the nine-character prefix test and build the
        // plan screen locally. The length test keeps substring from throwing on short ids.
        if(getArguments().getString("did")==null || getArguments().getString("did").length()<9 || !getArguments().getString("did").substring(0,9).equals("us_canada")) {

            // Starts the request sequence: a fresh MyNetwork for the number_info action, then the
            // parameters, then execute. The reply is handled in getData, usually by its status or
            // document branch.
            executeServerReq("number_info");
            JSONObject params = new JSONObject();
            try {
                // Area details are sent only when both "area_code" and "iso2" are present.
                // Otherwise the request carries just the number and the "from" value.
                if(getArguments().containsKey("area_code") && getArguments().containsKey("iso2")) {
                    params.put("number", getArguments().getString("VALUE"));
                    params.put("iso2", getArguments().getString("iso2"));
                    params.put("area_code", getArguments().getString("area_code"));
                    params.put("area_name", getArguments().getString("area_name"));
                    params.put("from", getArguments().getString("from"));
                }else {
                    params.put("number", getArguments().getString("VALUE"));
                    params.put("from", getArguments().getString("from"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Parameters are handed over before execute, so the request goes out with them. A
            // JSONException above would leave only the fields put before it.
            myNetwork.getObjectQ(params);
            myNetwork.execute();
        }else {
            // Plan screen built with no server call. It has three section headers, each followed
            // by one item: the plan, the phone number and a fixed country area string.
            mAdapter.addSectionHeaderItem("Plan Number",null, null,null);

            // Exact matches pick the label. Any other id that still starts with "us_canada", for
            // example "us_canada_mexico", falls through to "Unknown Plan".
            if(getArguments().getString("did").equals("us_canada")) {
                mAdapter.addItem("$9.95 USA/Canada Plan", null, null, null);
            }else if(getArguments().getString("did").equals("us_canada_china")) {
                mAdapter.addItem("$24.95 USA/Canada Plan/China Plan", null, null, null);
            }else if(getArguments().getString("did").equals("us_canada_india")) {
                mAdapter.addItem("$29.95 USA/Canada Plan/India Plan", null, null, null);
            }else {
                mAdapter.addItem("Unknown Plan", null, null, null);
            }

            mAdapter.addSectionHeaderItem(getString(R.string.phone_number),null, null,null);
            mAdapter.addItem(getArguments().getString("VALUE"), null, null, null);

            mAdapter.addSectionHeaderItem(getString(R.string.country_area),null, null,null);
            // The country area row always shows the same fixed string resource whatever number is
            // passed in.
            mAdapter.addItem(getString(R.string.toledo_nw_ohio), null, null, null);

            // On the plan screen the save button becomes the buy button. A "plan" key in the reply
            // later relabels it in getData, while this listener stays in place.
            Button btn_save=footer.findViewById(R.id.btn_save);
            btn_save.setText(getString(R.string.buy_this_plan));
            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the plan id from "did" together with the number. Replies flow into
                    // getData, where a credit shortage for plans arrives as the error message
                    // handled in the success 0 branch.
                    executeServerReq("buy_plan");
                    JSONObject params = new JSONObject();
                    try {
                        params.put("plan", getArguments().getString("did"));
                        params.put("number", getArguments().getString("VALUE"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myNetwork.getObjectQ(params);
                    myNetwork.execute();
                }
            });
        }

        // The footer is added after the adapter is set. The listener that follows reads rows by
        // position through the adapter.
        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.addFooterView(footer);

        // One listener covers every row. It first asks the adapter for the row's position code and
        // then checks the row's value text and sid tag, so a tap shows at most the single notice
        // whose test matches that row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                 // Position code 0 with a value starting "Demo" shows the demo notice. getData
                 // sets such a value only for numbers ending in seven zeros, so ordinary numbers,
                 // whose value is null, skip it after the isEmpty test.
                 if(mAdapter.getPosition(position)==0 && !TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).value.length()>=4 && mAdapter.getItem(position).value.substring(0,4).equals("Demo")) {


                      AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                      alertDialog.setTitle(getString(R.string.demo_number_notice));
                      alertDialog.setMessage(getString(R.string.demo_number_desc));
                      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                  }
                              });
                      alertDialog.show();
                 }
                 // The setup fee notice needs a non-empty value and the sid "has". getData sets
                 // both only when setup_amount is not "0". A zero fee gets an empty value and a
                 // null sid, and the isEmpty test rejects it first.
                 if(mAdapter.getPosition(position)==2 && !TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).value.length()>0 && mAdapter.getItem(position).sid.equals("has")) {
                      AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                      alertDialog.setTitle(getString(R.string.setup_amount_notice));
                      alertDialog.setMessage(getString(R.string.setup_amount_desc));
                      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                  }
                              });
                      alertDialog.show();
                 }
                // Monthly fee rows always carry text. The sid tag picks the message: "check" comes
                // from the document branch of getData and "request" from the status branch.
                if (mAdapter.getPosition(position) == 3 && !TextUtils.isEmpty(mAdapter.getItem(position).value)) {

                    // The "check" tag gives the first monthly fee explanation, and the following
                    // else-if uses the second one for rows tagged "request".
                    if (mAdapter.getItem(position).value.length() > 0 && mAdapter.getItem(position).sid.equals("check")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(getString(R.string.monthly_amount_notice));
                        alertDialog.setMessage(getString(R.string.monthly_amount_desc_1));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    } else if (!TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).sid.equals("request")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(getString(R.string.monthly_amount_notice));
                        alertDialog.setMessage(getString(R.string.monthly_amount_desc_2));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
                // Both voice rows that getData creates with a phone icon show "Yes" plus a suffix,
                // so the sid separates them. "freemin" gives the incoming-calls message. Any other
                // value that is not exactly "No", such as a row tagged "nofreemin", gives the
                // no-free-minutes message.
                if(mAdapter.getPosition(position)==4) {

                     // A row built from v_rate "Yes" has a value starting "Yes" and the sid
                     // "freemin", so this first test takes it. The else branch relies on the value
                     // being non-null, which holds for rows built in getData.
                     if (!TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).value.length()>=3 && mAdapter.getItem(position).value.substring(0, 3).equals("Yes") && mAdapter.getItem(position).sid.equals("freemin")) {

                              AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                              alertDialog.setTitle(getString(R.string.voice_enabled_number_notice));
                              alertDialog.setMessage(getString(R.string.mynumber_info_incoming_desc));
                              alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              dialog.dismiss();
                                          }
                                      });
                              alertDialog.show();

                     }else if(!mAdapter.getItem(position).value.equals("No")) {

                              AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                              alertDialog.setTitle(getString(R.string.voice_enabled_number_notice));
                              alertDialog.setMessage(getString(R.string.no_free_minutes_desc));
                              alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              dialog.dismiss();
                                          }
                                      });
                              alertDialog.show();
                     }
                }
                // SMS rows hold the raw s_rate text plus a suffix. A prefix of "Yes" or "Beta"
                // picks one of two notices, and a plain rate string shows nothing.
                if(mAdapter.getPosition(position)==5) {
                    // The length check before substring avoids an exception on values shorter than
                    // the prefix; the "Beta" test below guards its four characters the same way.
                    if (!TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).value.length()>=3 && mAdapter.getItem(position).value.substring(0, 3).equals("Yes")) {

                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(getString(R.string.sms_enabled_number_notice));
                            alertDialog.setMessage(getString(R.string.sms_number_desc));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                    } else if (!TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).value.length()>=4 && mAdapter.getItem(position).value.substring(0, 4).equals("Beta")) {

                             AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                             alertDialog.setTitle(getString(R.string.sms_enabled_number_notice));
                             alertDialog.setMessage(getString(R.string.sms_number_beta));
                             alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                         }
                                   });
                             alertDialog.show();
                    }
                }
               // The length must exceed seven, not merely equal it. The document branch value
               // "Address" plus a space and suffix passes, while the status branch row holding
               // exactly "Address", seven characters, does not trigger this notice.
               if(mAdapter.getPosition(position)==6 && !TextUtils.isEmpty(mAdapter.getItem(position).value) && mAdapter.getItem(position).value.length()>7 && mAdapter.getItem(position).value.substring(0,7).equals("Address")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setTitle(getString(R.string.address_needed_notice));
                    alertDialog.setMessage(getString(R.string.due_to_local_regulation));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                         new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                             }
                        });
                   alertDialog.show();
               }
              }
            });

        // The cancel button starts as a back button. getData relabels it to cancel a pending
        // request for DID Submitted, Handled and Requested statuses.
        Button btn_cancel=footer.findViewById(R.id.btn_cancel);
        btn_cancel.setText(R.string.go_back);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegates to the host's back handling, so the result is whatever the
                    // activity does on back.
                    getActivity().onBackPressed();
                  }
               });
        return view;
    }

    /**
     * The activity is captured here because dialogs are built long after onCreateView, inside
     * reply and click callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A non-Activity context leaves mActivity unchanged, and the dialog builders would then
        // receive whatever value it already held.
        if (context instanceof Activity){
            this.mActivity = (Activity) context;
        }

    }

    /**
     * Returns true when reading storage is already allowed: below Android M, where permissions are
     * granted at install, or when the permission is granted. Otherwise it starts a request,
     * through a Snackbar first if a rationale should be shown, and returns false, so the caller
     * must wait for onRequestPermissionsResult.
     */
    private boolean mayRequestStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // With a rationale, the system request starts only when the user taps OK on the indefinite
        // Snackbar. Without one, it is requested at once.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(view, getString(R.string.read_photo_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
        }
        // False is returned in both request cases because the outcome is not known until the
        // callback arrives.
        return false;
    }

    /**
     * A single granted result for REQUEST_EXTERNAL_STORAGE opens an image picker. Denial or an
     * empty result array does nothing, so the user has to trigger the request again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Exactly one result is expected because exactly one permission is requested.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The picker reuses REQUEST_EXTERNAL_STORAGE as its request code, so
                // onActivityResult receives the picked image under that same code.
                Intent intent = new Intent();
                //limits the picker to images
                intent.setType("image/*");
                //allows to select data and return it
                intent.setAction(Intent.ACTION_GET_CONTENT);
                //starts new activity to select file and return data
                startActivityForResult(Intent.createChooser(intent,"Select File"),REQUEST_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Converts the picked image into a Base64 JPEG string and sends it, with the number, as an
     * upload_document request. A cancelled pick or a null intent does nothing. An IOException
     * while loading the bitmap is only printed, and no request is sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is the only check made. The image picker is the only activity this
        // fragment starts for a result, so any OK result with data is read as the picked image.
        if(resultCode == Activity.RESULT_OK) {
            if(data != null) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Decodes the full image from the returned content URI through the
                    // application's content resolver.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getApplicationContext().getContentResolver(), data.getData());

                    // JPEG at quality 90 out of 100 trades a little fidelity for a smaller upload
                    // than PNG would give. The bytes collected in baos are then encoded below.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] imageBytes = baos.toByteArray();
                    // Base64.DEFAULT wraps its output with line breaks, so the server receives a
                    // multi-line string in the image field.
                    String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                    // The upload goes through the same request sequence as other actions, and its
                    // reply is handled by getData like any other.
                    executeServerReq("upload_document");
                    JSONObject params = new JSONObject();
                    try {
                        params.put("image", imageString);
                        params.put("number", getArguments().getString("VALUE"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myNetwork.getObjectQ(params);
                    myNetwork.execute();

                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every server call must start here. It builds a new MyNetwork for the named action and sets
     * this fragment as its response receiver. Calling getObjectQ or execute without it would reuse
     * the previous request object, or hit a null field before the first call.
     */
    public void executeServerReq(String action) {
        myNetwork = new MyNetwork(action, true, getActivity());
        // This assignment is what routes the reply into getData.
        myNetwork.getResponse = this;
    }

    /**
     * Single handler for every reply from this screen's requests, whichever action sent them. It
     * checks, in order: success 0, 2 and 3, then the keys "plan" and "request", a status starting
     * "DID ", the key "document", and finally a fallback toast. The first match wins, so adding a
     * branch means placing it in this chain. JSON errors are printed and otherwise ignored. It
     * always returns null.
     */
    @Override
    public Void getData(final String result) {
        // A reply that comes after the screen was left has no activity to show it.
        if (!isAdded()) return null;
        try {
            // The raw reply must be a JSON object. Anything else throws and goes straight to the
            // catch at the end, so nothing is shown to the user.
            final JSONObject response = new JSONObject(result);

            // Success 0 signals an error. The error_message text selects one of four dialogs, or a
            // toast for any message not listed.
            if(response.getInt("success")==0) {

               Log.d(TAG, response.getString("error_message"));

               // The two credit codes build the same dialog apart from its message. The positive
               // button opens the purchase screen with the number details, the saved fees and, if
               // present, the reply's "diff" value.
               if(response.getString("error_message").equals("no_enough_credit")) {
                   AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                   alertDialog.setTitle(getString(R.string.buy_number_notice));
                   alertDialog.setMessage(getString(R.string.no_enough_buy_number));
                   alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_more_credit),
                      new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // The bundle repeats the fragment's own arguments under the key
                               // "number" instead of "VALUE", so the purchase screen receives the
                               // number under a different key.
                               Bundle args = new Bundle();
                               args.putString("number", getArguments().getString("VALUE"));
                               args.putString("iso2", getArguments().getString("iso2"));
                               args.putString("area_code", getArguments().getString("area_code"));
                               args.putString("area_name", getArguments().getString("area_name"));
                               args.putString("from", getArguments().getString("from"));
                               // These are the fees remembered from the last info reply; both are
                               // null if that reply never arrived.
                               args.putString("sm", setup_amount);
                               args.putString("mm", monthly_amount);
                               // The response is final so this later click can still read "diff".
                               // A missing key is ignored and the screen simply opens without it.
                               try {
                                   args.putString("diff", response.getString("diff"));
                               } catch (JSONException e) {}

                               // Only TabHomeActivity and UserActivity hosts are handled. Under
                               // any other host the tap does nothing.
                               if(getActivity() instanceof TabHomeActivity) {
                                    ((TabHomeActivity)getActivity()).openNewContentFragment("purchase", args);
                               }else if(getActivity() instanceof UserActivity) {
                                    ((UserActivity)getActivity()).openNewContentFragment("purchase", args);
                               }
                           }
                   });
                   // The negative button only closes the dialog and sends nothing to the server.
                   alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                               }
                           });
                   alertDialog.show();
                   // The button colour is changed after show() because an AlertDialog creates its
                   // buttons when it is shown, and getButton returns null before that.
                   alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
               }else if(response.getString("error_message").equals("no_enough_credit1")) {
                   // Same flow as the first credit code, but with the alternative message text.
                   AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                   alertDialog.setTitle(getString(R.string.buy_number_notice));
                   alertDialog.setMessage(getString(R.string.no_enough_buy_number1));
                   alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_more_credit),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   Bundle args = new Bundle();
                                   args.putString("number", getArguments().getString("VALUE"));
                                   args.putString("iso2", getArguments().getString("iso2"));
                                   args.putString("area_code", getArguments().getString("area_code"));
                                   args.putString("area_name", getArguments().getString("area_name"));
                                   args.putString("from", getArguments().getString("from"));
                                   args.putString("sm", setup_amount);
                                   args.putString("mm", monthly_amount);
                                   try {
                                       args.putString("diff", response.getString("diff"));
                                   } catch (JSONException e) {}

                                   if(getActivity() instanceof TabHomeActivity) {
                                        ((TabHomeActivity)getActivity()).openNewContentFragment("purchase", args);
                                   }else if(getActivity() instanceof UserActivity) {
                                        ((UserActivity)getActivity()).openNewContentFragment("purchase", args);
                                   }
                               }
                           });
                  alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                               }
                           });
                   alertDialog.show();
                   alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
               }else if (response.getString("error_message").equals("No enough credit to buy this plan")) {

                   // Plan purchase shortage: the purchase screen opens with null arguments, since
                   // a plan needs none of the number details.
                   AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                   alertDialog.setTitle(getString(R.string.buy_plan_notice));
                   alertDialog.setMessage(getString(R.string.no_enough_buy_plan));
                   alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_more_credit),
                      new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {

                               // Null arguments are passed on purpose, and the host is checked the
                               // same way as in the dialogs above.
                               if(getActivity() instanceof TabHomeActivity) {
                                   ((TabHomeActivity)getActivity()).openNewContentFragment("purchase", null);
                               }else if(getActivity() instanceof UserActivity) {
                                   ((UserActivity)getActivity()).openNewContentFragment("purchase", null);
                               }
                           }
                    });
                   alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                               }
                           });
                   alertDialog.show();
                   alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

               }else if (response.has("unavailable")) {

                   // Reached only for an error_message not matched above and a reply that has the
                   // "unavailable" key. It offers to cancel the pending request for this number.
                   AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                   alertDialog.setTitle(getString(R.string.cancel_notice));
                   alertDialog.setMessage(getString(R.string.number_not_available));
                   alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please),
                       new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting sends cancel_request through a fresh MyNetwork, and
                                // that reply comes back into this same method.
                                executeServerReq("cancel_request");
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("number", getArguments().getString("VALUE"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(params);
                                myNetwork.execute();
                            }
                    });

                   alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                               }
                           });
                   alertDialog.show();
                   alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
               }else {
                   // The application context is used, so the toast does not depend on this
                   // fragment's activity.
                   Toast.makeText(MyApplication.getContext(), response.getString("error_message"), Toast.LENGTH_LONG).show();
              }
            }else if(response.getInt("success")==2) {
                    // For success 2, an error_message means documents are still needed, otherwise
                    // the purchase went through. As in the purchase dialogs above, the screen opens
                    // on a TabHomeActivity or a UserActivity host.
                    if(response.has("error_message")) {
                        // Opens the document screen with the number details so documents can be
                        // supplied for this number.
                        Bundle args = new Bundle();
                        args.putString("number", getArguments().getString("VALUE"));
                        args.putString("iso2", getArguments().getString("iso2"));
                        args.putString("area_code", getArguments().getString("area_code"));
                        args.putString("area_name", getArguments().getString("area_name"));
                        args.putString("from", getArguments().getString("from"));
                        if(getActivity() instanceof TabHomeActivity) {
                            ((TabHomeActivity)getActivity()).openNewContentFragment("document", args);
                        }else if(getActivity() instanceof UserActivity) {
                            ((UserActivity)getActivity()).openNewContentFragment("document", args);
                        }
                    }else {
                        // Purchase completed, so the user is sent to the list of owned numbers
                        // with no arguments.
                        Toast.makeText(getActivity(), getString(R.string.buy_number_return), Toast.LENGTH_LONG).show();
                        if(getActivity() instanceof TabHomeActivity) {
                            ((TabHomeActivity)getActivity()).openNewContentFragment("mynumberlist", null);
                        }else if(getActivity() instanceof UserActivity) {
                            ((UserActivity)getActivity()).openNewContentFragment("mynumberlist", null);
                        }
                    }
            }else if(response.getInt("success")==3) {
                // Success 3 always opens the document screen, with the same arguments as the
                // success 2 document case.
                Bundle args = new Bundle();
                args.putString("number", getArguments().getString("VALUE"));
                args.putString("iso2", getArguments().getString("iso2"));
                args.putString("area_code", getArguments().getString("area_code"));
                args.putString("area_name", getArguments().getString("area_name"));
                args.putString("from", getArguments().getString("from"));
                if(getActivity() instanceof TabHomeActivity) {
                    ((TabHomeActivity)getActivity()).openNewContentFragment("document", args);
                }else if(getActivity() instanceof UserActivity) {
                    ((UserActivity)getActivity()).openNewContentFragment("document", args);
                }
            }else if (response.has("plan")) {

                // A "plan" key marks a completed plan purchase. The save button is relabelled, but
                // its buy_plan listener remains attached.
                Button btn_save=footer.findViewById(R.id.btn_save);
                btn_save.setText(getString(R.string.plan_done));

                // setText here replaces any earlier footer text instead of appending, and the bold
                // span covers the whole message.
                SpannableString ss = new SpannableString(getString(R.string.plan_ready_return));
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
                desc.setText(ss);
            }else if (response.has("request")) {
                ((TabHomeActivity)getActivity()).settingsFragment.refreshSettings();
                ((TabHomeActivity)getActivity()).onBackPressed();
            } else if (response.getString("status").length()>=4 && response.getString("status").substring(0,4).equals("DID ")) {

                // Status branch for a number with a pending request. It is reached only when no
                // earlier success code or "plan" or "request" key matched, and it needs status,
                // phone_number, country_area, setup_amount, monthly_amount, v_rate, s_rate and
                // document_message in the reply. Rows go in a fixed order, phone, area, fees,
                // voice, SMS, document, which the click listener's position codes rely on.
                mAdapter.addSectionHeaderItem(getString(R.string.phone_number),null, null,null);

                // A number whose last seven characters are "0000000" gets a "Demo" value, which
                // the click listener at position code 0 recognises. The length test keeps
                // substring from failing on numbers shorter than seven characters.
                if(response.getString("phone_number").length()>=7 && response.getString("phone_number").substring(response.getString("phone_number").length()-7).equals("0000000")) {
                     mAdapter.addItem(response.getString("phone_number"), "Demo "+MyObject.getEmijoByUnicode(10067), null, null);
                }else {
                     mAdapter.addItem(response.getString("phone_number"), null, null, null);
                }

                mAdapter.addSectionHeaderItem(getString(R.string.country_area),null, null,null);
                mAdapter.addItem(response.getString("country_area"), null, null, null);

                // The fee section shows the setup fee and then the monthly fee. Each non-empty
                // amount is shown as "$ " followed by the amount and a suffix.
                mAdapter.addSectionHeaderItem(getString(R.string.phone_number_cost),null, null,null);

                // Only the exact string "0" counts as no setup fee. That case stores an empty
                // setup_amount and a null sid, which disables the fee notice. Any other text, for
                // example "0.00", is shown and tagged "has".
                if(!response.getString("setup_amount").equals("0")) {
                    mAdapter.addItem(getString(R.string.setup_fee), "$ " + response.getString("setup_amount") + " " + MyObject.getEmijoByUnicode(10067), null, "has");
                    setup_amount = response.getString("setup_amount");
                }else{
                    mAdapter.addItem(getString(R.string.setup_fee), "", null, null);
                    setup_amount = "";
                }

                // The "request" tag selects the second monthly fee explanation in the click
                // listener. The document branch tags the same row "check".
                mAdapter.addItem(getString(R.string.monthly_fee), "$ "+response.getString("monthly_amount")+" "+MyObject.getEmijoByUnicode(10067), null, "request");
                monthly_amount = response.getString("monthly_amount");

                // v_rate "Yes" gives the "freemin" tag, "No" gives a plain row, and any other
                // string, such as a rate value, still shows "Yes" but with the "nofreemin" tag.
                // The length test adds nothing beyond equals here.
                if(response.getString("v_rate").length()>=3 && response.getString("v_rate").equals("Yes")) {
                    mAdapter.addItem(getString(R.string.voice_support)+" \uD83D\uDCDE", "Yes "+MyObject.getEmijoByUnicode(10067), null, "freemin");
                }else if(!response.getString("v_rate").equals("No")) {
                    mAdapter.addItem(getString(R.string.voice_support)+" \uD83D\uDCDE", "Yes "+MyObject.getEmijoByUnicode(10067), null, "nofreemin");
                }else {
                    mAdapter.addItem(getString(R.string.voice_support), response.getString("v_rate"), null, null);
                }

                // The SMS row keeps the raw s_rate text and adds an icon and suffix for "Yes" and
                // "Beta" prefixes. Anything else is shown as plain text without the suffix.
                if(response.getString("s_rate").length()>=3 && response.getString("s_rate").substring(0, 3).equals("Yes")) {
                      mAdapter.addItem(getString(R.string.sms_support)+" \u24C2\uFE0F", response.getString("s_rate")+" "+MyObject.getEmijoByUnicode(10067), null, null);
                }else if(response.getString("s_rate").length()>=4 && response.getString("s_rate").substring(0, 4).equals("Beta")) {
                      mAdapter.addItem(getString(R.string.sms_support)+" \uD83C\uDD71\uFE0F", response.getString("s_rate")+" "+MyObject.getEmijoByUnicode(10067), null, null);
                }else {
                      mAdapter.addItem(getString(R.string.sms_support), response.getString("s_rate"), null, null);
                }

                // Submitted and Handled statuses allow updating the documents or cancelling.
                // Processed offers contact, and Requested allows activation. Other DID statuses
                // leave the footer buttons as they were.
                if (response.getString("status").equals("DID Submitted") || response.getString("status").equals("DID Handled")) {

                    // The update button requires a TabHomeActivity host, since it casts the
                    // activity directly.
                    Button btn_save=footer.findViewById(R.id.btn_save);
                    btn_save.setText(R.string.update_request);
                    btn_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putString("number", getArguments().getString("VALUE"));
                            args.putString("iso2", getArguments().getString("iso2"));
                            args.putString("area_code", getArguments().getString("area_code"));
                            args.putString("area_name", getArguments().getString("area_name"));
                            args.putString("from", getArguments().getString("from"));
                            ((TabHomeActivity)getActivity()).openNewContentFragment("document", args);
                        }
                    });

                    // Cancelling asks for confirmation first. Only "Yes" sends cancel_request for
                    // this number.
                    Button btn_cancel=footer.findViewById(R.id.btn_cancel);
                    btn_cancel.setText(R.string.cancel_request);
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(getString(R.string.cancel_notice));
                            alertDialog.setMessage(getString(R.string.cancel_message));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            executeServerReq("cancel_request");
                                            JSONObject params = new JSONObject();
                                            try {
                                                params.put("number", getArguments().getString("VALUE"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            myNetwork.getObjectQ(params);
                                            myNetwork.execute();
                                        }
                                    });

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

                        }
                    });

                    // Text is appended to the footer, so it follows any text already there, and
                    // the final document requirement text is added after it below.
                    if (response.getString("status").equals("DID Submitted")) {
                        mAdapter.addItem(getString(R.string.document_request)+" \uD83D\uDCD1", getString(R.string.did_submitted_short), null, null);

                        SpannableString ss = new SpannableString(getString(R.string.request_processing));
                        ss.setSpan(new RelativeSizeSpan(1.1f), 0, ss.length(), 0);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
                        desc.append(ss);

                    } else if (response.getString("status").equals("DID Handled")) {
                        mAdapter.addItem(getString(R.string.document_request)+" \uD83D\uDCD1", getString(R.string.did_handled_short), null, null);

                        // The two parts are concatenated so the underline can cover only the
                        // second part, starting at the length of the first.
                        String firstpart = getString(R.string.request_handled_1);
                        String secondpart = getString(R.string.request_handled_2);

                        SpannableString ss = new SpannableString(firstpart + secondpart);
                        ss.setSpan(new RelativeSizeSpan(1.1f), 0, ss.length(), 0);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
                        ss.setSpan(new UnderlineSpan(), firstpart.length(), ss.length(), 0);
                        desc.append(ss);

                        // Tapping the footer text opens a message detail screen, but only when the
                        // reply had a non-empty "extra"; the response captured in the closure
                        // supplies it.
                        desc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (response.has("extra") && response.getString("extra") != null && response.getString("extra").length()>0) {
                                        Bundle args = new Bundle();
                                        args.putString("VALUE", response.getString("extra"));
                                        ((TabHomeActivity) getActivity()).openNewContentFragment("messagedetail", args);
                                    }
                                } catch (JSONException e) {}
                            }
                        });

                    }
                } else if (response.getString("status").equals("DID Processed")) {

                    // A processed request leaves only a contact option. The cancel button keeps
                    // its earlier go-back action.
                    mAdapter.addItem(getString(R.string.document_request)+" \uD83D\uDCD1", getString(R.string.did_processed_short), null, null);

                    Button btn_save=footer.findViewById(R.id.btn_save);
                    btn_save.setText(R.string.contact_us);
                    btn_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TabHomeActivity)getActivity()).openNewContentFragment("contactus", null);
                        }
                    });

                    SpannableString ss = new SpannableString(getString(R.string.request_processed));
                    ss.setSpan(new RelativeSizeSpan(1.1f), 0, ss.length(), 0);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
                    desc.append(ss);

                } else if (response.getString("status").equals("DID Requested")) {

                    // The document row shows the raw document value. A bare "Address" here is
                    // seven characters long, below the length needed by the click listener's
                    // address notice.
                    mAdapter.addItem(getString(R.string.document_request)+" \uD83D\uDCD1", response.getString("document"), null, null);

                    // "Address" and "Yes" send buy_number at once. Any other document value asks
                    // for confirmation in a dialog before sending the same request.
                    if(response.getString("document").equals("Address")) {
                        Button btn_save=footer.findViewById(R.id.btn_save);
                        btn_save.setText(getString(R.string.activate_number));
                        btn_save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The request carries the host's token under "device". Any
                                // exception while building the parameters, including from the
                                // cast, is printed, and the request still goes out with the fields
                                // put so far.
                                executeServerReq("buy_number");
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("number", getArguments().getString("VALUE"));
                                    params.put("iso2", getArguments().getString("iso2"));
                                    params.put("area_code", getArguments().getString("area_code"));
                                    params.put("area_name", getArguments().getString("area_name"));
                                    params.put("from", getArguments().getString("from"));
                                    params.put("device", ((TabHomeActivity) getActivity()).getMyToken());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(params);
                                myNetwork.execute();
                            }
                        });
                    }else if(response.getString("document").equals("Yes")) {
                        Button btn_save=footer.findViewById(R.id.btn_save);
                        btn_save.setText(getString(R.string.activate_number));
                        btn_save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                executeServerReq("buy_number");
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("number", getArguments().getString("VALUE"));
                                    params.put("iso2", getArguments().getString("iso2"));
                                    params.put("area_code", getArguments().getString("area_code"));
                                    params.put("area_name", getArguments().getString("area_name"));
                                    params.put("from", getArguments().getString("from"));
                                    params.put("device", ((TabHomeActivity) getActivity()).getMyToken());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(params);
                                myNetwork.execute();
                            }
                        });
                    }else {
                        // For other document values, a confirmation dialog stands between the tap
                        // and the buy_number request.
                        Button btn_save=footer.findViewById(R.id.btn_save);
                        btn_save.setText(getString(R.string.activate_number));
                        btn_save.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setTitle(getString(R.string.buy_number_notice));
                                alertDialog.setMessage(getString(R.string.buy_number_desc));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_buy),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dialog is dismissed before the request starts.
                                                // The reply is then handled by this method with no
                                                // dialog left open.
                                                dialog.dismiss();
                                                executeServerReq("buy_number");
                                                JSONObject params = new JSONObject();
                                                try {
                                                    params.put("number", getArguments().getString("VALUE"));
                                                    params.put("iso2", getArguments().getString("iso2"));
                                                    params.put("area_code", getArguments().getString("area_code"));
                                                    params.put("area_name", getArguments().getString("area_name"));
                                                    params.put("from", getArguments().getString("from"));
                                                    params.put("device", ((TabHomeActivity) getActivity()).getMyToken());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                myNetwork.getObjectQ(params);
                                                myNetwork.execute();
                                            }
                                        });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_to_buy),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

                            }
                        });
                    }

                    // Requested status uses the same confirm-then-cancel flow as the Submitted and
                    // Handled statuses.
                    Button btn_cancel=footer.findViewById(R.id.btn_cancel);
                    btn_cancel.setText(R.string.cancel_request);
                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(getString(R.string.cancel_notice));
                            alertDialog.setMessage(getString(R.string.cancel_message));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            executeServerReq("cancel_request");
                                            JSONObject params = new JSONObject();
                                            try {
                                                params.put("number", getArguments().getString("VALUE"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            myNetwork.getObjectQ(params);
                                            myNetwork.execute();
                                        }
                                    });

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                        }
                    });
                }
                // After any DID status, the document requirement text is appended below a blank
                // line, whichever status sub-branch ran.
                desc.append("\n\n");
                desc.append("Document Requirement:\n\n"+response.getString("document_message"));
            } else if (response.has("document")) {

                // Document branch for a number not yet requested. It builds the same row order as
                // the status branch and adds a document row, so the click listener's position
                // codes match in both layouts.
                mAdapter.addSectionHeaderItem(getString(R.string.phone_number),null, null,null);

                // Same demo rule as the status branch: seven trailing zeros give a "Demo" value
                // and the demo notice on tap.
                if(response.getString("phone_number").length()>=7 && response.getString("phone_number").substring(response.getString("phone_number").length()-7).equals("0000000")) {
                    mAdapter.addItem(response.getString("phone_number"), "Demo "+MyObject.getEmijoByUnicode(10067), null, null);
                }else {
                    mAdapter.addItem(response.getString("phone_number"), null, null, null);
                }

                mAdapter.addSectionHeaderItem(getString(R.string.country_area),null, null,null);
                mAdapter.addItem(response.getString("country_area"), null, null, null);

                mAdapter.addSectionHeaderItem(getString(R.string.phone_number_cost),null, null,null);

                // Same zero-fee rule as above: only the exact string "0" hides the setup fee
                // notice and stores an empty setup_amount.
                if(!response.getString("setup_amount").equals("0")) {
                    mAdapter.addItem(getString(R.string.setup_fee), "$ " + response.getString("setup_amount") + " " + MyObject.getEmijoByUnicode(10067), null, "has");
                    setup_amount = response.getString("setup_amount");
                }else{
                    mAdapter.addItem(getString(R.string.setup_fee), "", null, null);
                    setup_amount = "";
                }
                // Tagged "check" so a tap shows the first monthly fee explanation, unlike the
                // "request" tag used for pending numbers.
                mAdapter.addItem(getString(R.string.monthly_fee), "$ "+response.getString("monthly_amount")+" "+MyObject.getEmijoByUnicode(10067), null, "check");
                monthly_amount = response.getString("monthly_amount");

                // Voice tagging works as in the status branch: "Yes" gives freemin, "No" gives a
                // plain row, anything else gives nofreemin.
                if(response.getString("v_rate").length()>=3 && response.getString("v_rate").equals("Yes")) {
                    mAdapter.addItem(getString(R.string.voice_support)+" \uD83D\uDCDE", "Yes "+MyObject.getEmijoByUnicode(10067), null, "freemin");
                }else if(!response.getString("v_rate").equals("No")) {
                    mAdapter.addItem(getString(R.string.voice_support)+" \uD83D\uDCDE", "Yes "+MyObject.getEmijoByUnicode(10067), null, "nofreemin");
                }else {
                    mAdapter.addItem(getString(R.string.voice_support), response.getString("v_rate"), null, null);
                }

                if(response.getString("s_rate").length()>=3 && response.getString("s_rate").substring(0, 3).equals("Yes")) {
                    mAdapter.addItem(getString(R.string.sms_support)+" \u24C2\uFE0F", response.getString("s_rate")+" "+MyObject.getEmijoByUnicode(10067), null, null);
                }else if(response.getString("s_rate").length()>=4 && response.getString("s_rate").substring(0, 4).equals("Beta")) {
                    mAdapter.addItem(getString(R.string.sms_support)+" \uD83C\uDD71\uFE0F", response.getString("s_rate")+" "+MyObject.getEmijoByUnicode(10067), null, null);
                }else {
                    mAdapter.addItem(getString(R.string.sms_support), response.getString("s_rate"), null, null);
                }

                // "Address" gets a suffix, which makes the value long enough for the click
                // listener's address notice. "Yes" shows plainly with an icon in the title, and
                // other values show without the icon.
                if(response.getString("document").equals("Address")) {
                    mAdapter.addItem(getString(R.string.document_request)+" \uD83D\uDCD1", response.getString("document")+" "+MyObject.getEmijoByUnicode(10067), null, null);
                }else if(response.getString("document").equals("Yes")) {
                    mAdapter.addItem(getString(R.string.document_request)+" \uD83D\uDCD1", response.getString("document"), null, null);
                }else {
                    mAdapter.addItem(getString(R.string.document_request), response.getString("document"), null, null);
                }

                // A non-empty document message replaces the footer text and ends with a blank
                // line. An empty one leaves the footer text as it was.
                if(response.getString("document_message").length()>0) {
                    desc.setText(response.getString("document_message"));
                    desc.append("\n\n");
                }

                // "Address" and "Yes" send buy_number directly and only change the button label,
                // while other values confirm first. The buy_number reply, for example success 2 or
                // 3, then decides whether the document screen opens.
                if(response.getString("document").equals("Address")) {
                    Button btn_save=footer.findViewById(R.id.btn_save);
                    btn_save.setText(getString(R.string.send_address));
                    btn_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            executeServerReq("buy_number");
                            JSONObject params = new JSONObject();
                            try {
                                params.put("number", getArguments().getString("VALUE"));
                                params.put("iso2", getArguments().getString("iso2"));
                                params.put("area_code", getArguments().getString("area_code"));
                                params.put("area_name", getArguments().getString("area_name"));
                                params.put("from", getArguments().getString("from"));
                                params.put("device", ((TabHomeActivity)getActivity()).getMyToken());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            myNetwork.getObjectQ(params);
                            myNetwork.execute();
                        }
                    });
                }else if(response.getString("document").equals("Yes")) {
                    Button btn_save=footer.findViewById(R.id.btn_save);
                    btn_save.setText(getString(R.string.upload_document));
                    btn_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            executeServerReq("buy_number");
                            JSONObject params = new JSONObject();
                            try {
                                params.put("number", getArguments().getString("VALUE"));
                                params.put("iso2", getArguments().getString("iso2"));
                                params.put("area_code", getArguments().getString("area_code"));
                                params.put("area_name", getArguments().getString("area_name"));
                                params.put("from", getArguments().getString("from"));
                                params.put("device", ((TabHomeActivity)getActivity()).getMyToken());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            myNetwork.getObjectQ(params);
                            myNetwork.execute();
                        }
                    });
                }else {
                    // Numbers with no document requirement get a confirmation dialog before
                    // buy_number is sent.
                    Button btn_save=footer.findViewById(R.id.btn_save);
                    btn_save.setText(getString(R.string.buy_this_number));
                    btn_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same confirmation dialog as the Requested status. Continue sends
                            // buy_number with the device token, and cancel only closes the dialog.
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setTitle(getString(R.string.buy_number_notice));
                            alertDialog.setMessage(getString(R.string.buy_number_desc));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_buy),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                           executeServerReq("buy_number");
                                           JSONObject params = new JSONObject();
                                           try {
                                               params.put("number", getArguments().getString("VALUE"));
                                               params.put("iso2", getArguments().getString("iso2"));
                                               params.put("area_code", getArguments().getString("area_code"));
                                               params.put("area_name", getArguments().getString("area_name"));
                                               params.put("from", getArguments().getString("from"));
                                               params.put("device", ((TabHomeActivity)getActivity()).getMyToken());
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                           }
                                           myNetwork.getObjectQ(params);
                                           myNetwork.execute();
                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_to_buy),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                   });
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

                        }
                    });
                }
            }else {
                // Fallback for a reply whose status does not start with "DID " and that has no
                // "document" key.
                Toast.makeText(getActivity(), getString(R.string.phone_number_process_return), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // Malformed or incomplete replies end here. The trace is printed, and rows or footer
            // changes made before the failing read stay on screen.
            e.printStackTrace();
        }
        // GetResponse returns Void, so the only value available is null.
        return null;
    }

}
