/*
 * Shows one support message fetched from the server and turns its link type into a button that
 * opens a matching screen or page. onCreateView inflates the layout and creates the request
 * through executeServerReq. It then sends the message id from the VALUE argument together with the
 * device's current UTC offset in seconds. The reply comes to getData, which either toasts the
 * server's error text or fills the topic, date and body views, labels both buttons and wires their
 * clicks. The view field is shared between the two so getData can find widgets after the reply,
 * and executeServerReq must run before the payload is queued because it is what creates myNetwork.
 */
package com.peltevan.mylogin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.Foreground;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show message detail item.
 */
public class MessagedetailFragment extends Fragment implements GetResponse {
    /**
     * Log tag taken from TabHomeActivity's simple name, so these lines are logged under that tag
     * rather than under this class's name.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * Kept from onCreateView so getData, which runs after the reply arrives, can still find the
     * widgets inside the inflated layout.
     */
    private View view;
    /**
     * Request for this screen; executeServerReq creates it, and only afterwards is it given its
     * payload and executed.
     */
    private MyNetwork myNetwork;

    /**
     * Creates a new instance of this fragment.
     *
     * @param bundle arguments for the fragment, may be null.
     * @return A new instance of MessagedetailFragment.
     */
    public static MessagedetailFragment newInstance(Bundle bundle) {
        MessagedetailFragment fragment = new MessagedetailFragment();
        // A null bundle leaves the fragment without arguments, yet onCreateView reads VALUE from
        // them, so a caller opening a message must pass a bundle that holds its id.
        if (bundle!=null) fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_message, container, false);

        //Set Title
        getActivity().setTitle(getString(R.string.message_detail));

        // getOffset at the current instant includes any daylight saving shift. For UTC+05:30 it
        // returns 19800000 ms, which is sent as "19800". Zones west of UTC give negative values
        // such as "-18000".
        final TimeZone tz = TimeZone.getDefault();
        final Date now = new java.util.Date();
        // Must come before the getObjectQ and execute calls below, because myNetwork is only
        // assigned here.
        executeServerReq();
        JSONObject object = new JSONObject();
        try {
            // VALUE holds the message id that MessagelistFragment stores from the tapped row's
            // sid.
            object.put("message_id", getArguments().getString("VALUE"));
            object.put("timezone_seconds", Long.toString(tz.getOffset(now.getTime()) / 1000));
        } catch (JSONException e) {
            // A failed put is only printed; the request still goes out with whatever fields were
            // already added.
            e.printStackTrace();
        }
        myNetwork.getObjectQ(object);
        myNetwork.execute();

        return view;
    }

    public  void executeServerReq() {
        // Each call builds a new MyNetwork for the message_detail service and replaces whatever
        // was in the field.
        myNetwork = new MyNetwork("message_detail", true, getActivity());
        // Gives the request this fragment as its GetResponse, the interface whose getData method
        // below parses the reply.
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String output) {
        // The user may have left before the reply came; a detached screen has nothing to fill.
        if (!isAdded()) return null;
        try {
            final JSONObject reader = new JSONObject(output);
            // A missing success field throws JSONException, which the outer catch only prints, so
            // the screen stays unfilled.
            final Integer success = reader.getInt("success");

            // When success is 0, error_message is both logged and toasted, and no view is filled.
            if (success == 0) {
                Log.d(TAG, reader.getString("error_message"));
                Toast toast = Toast.makeText(getActivity(), reader.getString("error_message"), Toast.LENGTH_LONG);
                toast.show();
            } else {
                TextView topic = (TextView) view.findViewById(R.id.topic);
                topic.setText(reader.getString("topic"));
                TextView pbdate = (TextView) view.findViewById(R.id.publish_date);
                pbdate.setText(reader.getString("publish_date"));
                TextView body = (TextView) view.findViewById(R.id.body);
                body.setText(reader.getString("body"));

                // link_type chooses this label and, separately, the action in the click listener
                // below. An empty value means contact us, and each of "1" to "9" has its own
                // label. Any other value keeps the label from the layout, and a click then does
                // nothing. A missing link_type throws and skips every later step, including the
                // second button.
                Button btn = (Button) view.findViewById(R.id.btn_save);
                if (TextUtils.isEmpty(reader.getString("link_type"))) {
                    btn.setText(getString(R.string.contact_us));
                } else {
                    if (reader.getString("link_type").equals("1")) {
                        btn.setText(getString(R.string.buy_credit));
                    } else if (reader.getString("link_type").equals("2")) {
                        btn.setText(getString(R.string.buy_number));
                    } else if (reader.getString("link_type").equals("3")) {
                        btn.setText(getString(R.string.faqs));
                    } else if (reader.getString("link_type").equals("4")) {
                        btn.setText(getString(R.string.upgrade_it_now));
                    } else if (reader.getString("link_type").equals("5")) {
                        btn.setText(getString(R.string.notification));
                    } else if (reader.getString("link_type").equals("6")) {
                        btn.setText(getString(R.string.rate_google_play));
                    } else if (reader.getString("link_type").equals("7")) {
                        btn.setText(getString(R.string.upload_document));
                    } else if (reader.getString("link_type").equals("8")) {
                        btn.setText(R.string.upload_big_file);
                    } else if (reader.getString("link_type").equals("9")) {
                        btn.setText(R.string.go_to_website);
                    }
                }
                // The listener holds on to the parsed reader and re-reads link_type on every click
                // instead of storing a chosen action.
                btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                if (TextUtils.isEmpty(reader.getString("link_type"))) {
                                    // Screens are opened through whichever host activity this
                                    // fragment sits in; TabHomeActivity and UserActivity both take
                                    // the same screen names in openNewContentFragment.
                                    if (getActivity() instanceof TabHomeActivity)
                                        ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", null);
                                    else if (getActivity() instanceof UserActivity)
                                        ((UserActivity) getActivity()).openNewContentFragment("contactus", null);
                                } else if (reader.getString("link_type").equals("1")) {
                                    if (getActivity() instanceof TabHomeActivity)
                                        ((TabHomeActivity) getActivity()).openNewContentFragment("purchase", null);
                                    else if (getActivity() instanceof UserActivity)
                                        ((UserActivity) getActivity()).openNewContentFragment("purchase", null);
                                } else if (reader.getString("link_type").equals("2")) {
                                    if (getActivity() instanceof TabHomeActivity)
                                        ((TabHomeActivity) getActivity()).openNewContentFragment("countrylist", null);
                                    else if (getActivity() instanceof UserActivity)
                                        ((UserActivity) getActivity()).openNewContentFragment("countrylist", null);
                                } else if (reader.getString("link_type").equals("3")) {
                                    if (getActivity() instanceof TabHomeActivity)
                                        ((TabHomeActivity) getActivity()).openNewContentFragment("faq", null);
                                    else if (getActivity() instanceof UserActivity)
                                        ((UserActivity) getActivity()).openNewContentFragment("faq", null);
                                } else if (reader.getString("link_type").equals("4")) {//Upgrade it now
                                    // Before the store opens, a TabHomeActivity host is reached
                                    // through the Foreground singleton rather than getActivity()
                                    // and given setNoStopSIP(true); a UserActivity host skips
                                    // this.
                                    if (getActivity() instanceof TabHomeActivity)
                                        Foreground.get().tabHomeActivity.setNoStopSIP(true);
                                    try {
                                        // The market: URI needs a store app to handle it. Without
                                        // one, ActivityNotFoundException is thrown and the web
                                        // page for the same app id is opened instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peltevan.mylogin")));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.peltevan.mylogin")));
                                    }
                                } else if (reader.getString("link_type").equals("5")) {
                                    if (getActivity() instanceof TabHomeActivity)
                                        ((TabHomeActivity) getActivity()).openNewContentFragment("notification", null);
                                } else if (reader.getString("link_type").equals("6")) {
                                    // Rating uses the same store page and web fallback as link
                                    // type 4.
                                    if (getActivity() instanceof TabHomeActivity)
                                        Foreground.get().tabHomeActivity.setNoStopSIP(true);
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peltevan.mylogin")));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.peltevan.mylogin")));
                                    }
                                } else if (reader.getString("link_type").equals("7")) {
                                    // Nothing opens when extra_data is empty; a missing extra_data
                                    // throws and is caught below.
                                    if (!TextUtils.isEmpty(reader.getString("extra_data"))) {
                                        Bundle args = new Bundle();
                                        // extra_data: number!from!iso2!area_code!area_name
                                        final String splitArray[] = reader.getString("extra_data").split("!", 5);
                                        args.putString("number", splitArray[0]);
                                        args.putString("from", splitArray[1]);
                                        args.putString("iso2", splitArray[2]);
                                        args.putString("area_code", splitArray[3]);
                                        args.putString("area_name", splitArray[4]);
                                        // Like link type 5, the document form opens only inside
                                        // TabHomeActivity.
                                        if (getActivity() instanceof TabHomeActivity)
                                            ((TabHomeActivity) getActivity()).openNewContentFragment("document", args);
                                    }
                                } else if (reader.getString("link_type").equals("8")) {
                                    if (!TextUtils.isEmpty(reader.getString("extra_data"))) {
                                        Bundle args = new Bundle();
                                        // For file upload, the whole extra_data string is passed
                                        // unsplit as the number.
                                        args.putString("number", reader.getString("extra_data"));
                                        if (getActivity() instanceof TabHomeActivity)
                                            ((TabHomeActivity) getActivity()).openNewContentFragment("fileupload", args);
                                    }
                                } else if (reader.getString("link_type").equals("9")) {
                                    // Opens a fixed web page in whatever app handles ACTION_VIEW
                                    // for https URIs.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/admin")));
                                }
                            } catch (JSONException e) {
                                // A JSONException during a click only prints its trace; that click
                                // then does nothing more.
                                e.printStackTrace();
                            }
                        }
                });

                // has is checked first because getString throws when the key is absent. A
                // non-empty imgurl turns the second button into a photo viewer; otherwise it
                // becomes a back button.
                if (reader.has("imgurl") && !reader.getString("imgurl").isEmpty()) {
                    // Copied to a final local so the click listener can capture it.
                    final String imgurl = reader.getString("imgurl");
                    Button btn2 = (Button) view.findViewById(R.id.btn_cancel);
                    btn2.setText(getString(R.string.check_photo));
                    btn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putString("uri", imgurl);
                            // Only TabHomeActivity has the image viewer.
                            if (getActivity() instanceof TabHomeActivity)
                                ((TabHomeActivity) getActivity()).openNewContentFragment("image", args);
                        }
                    });
                } else {
                    Button btn2 = (Button) view.findViewById(R.id.btn_cancel);
                    btn2.setText(getString(R.string.go_back));
                    btn2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Leaves this screen the same way the system back key would.
                            getActivity().onBackPressed();
                        }
                    });
                }

                // When the reply carries is_update "Y", TabHomeActivity's settingsFragment is
                // refreshed; under a UserActivity host nothing is refreshed.
                if(reader.has("is_update") && reader.getString("is_update").equals("Y")) {
                    if (getActivity() instanceof TabHomeActivity)
                        ((TabHomeActivity) getActivity()).settingsFragment.refreshSettings();
                }
            }
        } catch (JSONException e) {
        e.printStackTrace();
        }
        // GetResponse requires a Void return, and null is the only value that type can hold.
        return null;
    }
}
