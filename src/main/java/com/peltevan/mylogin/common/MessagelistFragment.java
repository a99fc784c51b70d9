/*
 * Lists the user's support messages, with two footer buttons: one opens contact support, the other
 * sends a message_update request after a confirmation dialog. Both the list load and the update go
 * through executeServerReq, which replaces the single shared myNetwork, and both replies come back
 * to getData. getData tells them apart by the reply's is_update flag. A "Y" clears the adapter,
 * reloads the list and refreshes settings, while other replies are read as a lists array and
 * appended to the adapter. Tapping a row marks it checked and opens the message detail screen with
 * that row's sid.
 */
package com.peltevan.mylogin.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show message list.
 */
public class MessagelistFragment extends Fragment implements GetResponse {
    /**
     * Log tag taken from TabHomeActivity's simple name rather than this class's name.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * Built in onCreateView before any request is sent; getData adds rows to it, and the row click
     * listener reads from it.
     */
    private SettingsAdapter mAdapter;
    /**
     * Holds only the latest request; each executeServerReq call replaces it.
     */
    private MyNetwork myNetwork;
    /**
     * Kept so getData can attach the adapter once the list arrives.
     */
    private ListView lv;

    /**
     * Creates a new instance of this fragment.
     *
     * @param bundle arguments for the fragment, may be null.
     * @return A new instance of MessagelistFragment.
     */
    public static MessagelistFragment newInstance(Bundle bundle) {
        MessagelistFragment fragment = new MessagelistFragment();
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
        final View view = inflater.inflate(R.layout.fragment_sublist, container, false);
        // Footer holding the two action buttons; it is inflated without a parent and attached to
        // the list below.
        final LinearLayout fview = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_footer, null);
        final TextView desc = (TextView) fview.findViewById(R.id.footer_desc);
        // The footer description is cleared, so only the buttons carry content.
        desc.setText("");

        //Set Title
        getActivity().setTitle(getString(R.string.support_history));

        lv =  view.findViewById(R.id.list);
        // Adding the footer before any setAdapter call keeps it working on older platform versions
        // that reject footers added after an adapter is set.
        lv.addFooterView(fview);

        final Button btn = (Button) fview.findViewById(R.id.btn_save);
        btn.setText(getString(R.string.contact_us));

        btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getActivity() instanceof TabHomeActivity)
                        ((TabHomeActivity)getActivity()).openNewContentFragment("contactus", null);
                    else if (getActivity() instanceof UserActivity)
                        ((UserActivity)getActivity()).openNewContentFragment("contactus", null);
                }
        });

        Button btn2 =  (Button) fview.findViewById(R.id.btn_cancel);
        btn2.setText(getString(R.string.make_record_read));

        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The update request is sent only from the dialog's positive button; the negative
                // button just dismisses the dialog.
                final AlertDialog confirm = new AlertDialog.Builder(getActivity()).create();
                confirm.setTitle(getString(R.string.notice));
                confirm.setMessage(getString(R.string.make_message_read_confirm));
                confirm.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please), new DialogInterface.OnClickListener() {
                    @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // message_update goes out with an empty JSON body; when its reply
                            // carries is_update "Y", getData clears the rows and reloads the list.
                            executeServerReq("message_update");
                            JSONObject object = new JSONObject();
                            myNetwork.getObjectQ(object);
                            myNetwork.execute();
                    }
                });

                confirm.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                confirm.show();

                // AlertDialog creates its buttons during show, so getButton is called after show
                // to grey out the negative one.
                Button cbtn = confirm.getButton(DialogInterface.BUTTON_NEGATIVE);
                cbtn.setTextColor(Color.GRAY);
            }
        });

        // The adapter must exist before the first request runs, because getData adds items to it.
        mAdapter = new SettingsAdapter(getContext(), 3);
        executeServerReq("message_list");

        final TimeZone tz = TimeZone.getDefault();
        final Date now = new java.util.Date();
        JSONObject object = new JSONObject();
        try {
            // Offset in seconds at the current instant, daylight saving included; UTC+01:00 gives
            // "3600".
            object.put("timezone_seconds", Long.toString(tz.getOffset(now.getTime()) / 1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(object);
        myNetwork.execute();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Rows whose view type is 1 are ignored by this click handler.
                int type = mAdapter.getItemViewType(position);
                if(type!=1) {// Check View Type
                    Log.d("APP", "VALUE: ->" + mAdapter.getItem(position).label);
                    final int pos = mAdapter.getPosition(position); // 0 based Position of that item
                    mAdapter.setItem(pos, "check"); // Mark that item as checked
                    Bundle args = new Bundle();
                    // sid goes under VALUE, the key MessagedetailFragment reads and sends as
                    // message_id.
                    args.putString("VALUE", mAdapter.getItem(position).sid);
                    if(getActivity() instanceof TabHomeActivity)
                        ((TabHomeActivity)getActivity()).openNewContentFragment("messagedetail", args);
                    else if(getActivity() instanceof UserActivity)
                        ((UserActivity)getActivity()).openNewContentFragment("messagedetail", args);
                }
            }
        });
        return view;
    }

    public  void executeServerReq(String serviceType) {
        myNetwork = new MyNetwork(serviceType,true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String output) {
        try {
            final JSONObject reader = new JSONObject(output);
            final Integer success = reader.getInt("success");

            // When success is 0, error_message is both logged and toasted, and the list is left as
            // it was.
            if (success == 0) {
                Log.d(TAG, reader.getString("error_message"));
                Toast toast = Toast.makeText(getActivity(), reader.getString("error_message"), Toast.LENGTH_LONG);
                toast.show();
            } else {
                if(reader.has("is_update") && reader.getString("is_update").equals("Y")) {
                    // clearData must come first because addItem only appends; without it the
                    // reloaded rows would follow the old ones.
                    mAdapter.clearData();
                    mAdapter.notifyDataSetChanged();
                    // The reload replaces myNetwork and replies to this same getData, where it
                    // takes the list branch unless that reply also carries is_update "Y".
                    executeServerReq("message_list");

                    final TimeZone tz = TimeZone.getDefault();
                    final Date now = new java.util.Date();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("timezone_seconds", Long.toString(tz.getOffset(now.getTime()) / 1000));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myNetwork.getObjectQ(object);
                    myNetwork.execute();

                    if(getActivity() instanceof TabHomeActivity)
                        ((TabHomeActivity)getActivity()).settingsFragment.refreshSettings();
                } else {
                    // A missing lists array throws JSONException, and the catch leaves the list
                    // unchanged.
                    final JSONArray items = reader.getJSONArray("lists");

                    for (int i = 0; i < items.length(); i++) {
                        // Unread rows (is_read "N") get the character from
                        // getEmijoByUnicode(127381) before their topic. Every row gets "more" and
                        // uses its message_id as the sid that the click handler passes on.
                        if (items.getJSONObject(i).getString("is_read").equals("N"))
                            mAdapter.addItem(MyObject.getEmijoByUnicode(127381) + " " + items.getJSONObject(i).getString("topic"), items.getJSONObject(i).getString("body"), "more", items.getJSONObject(i).getString("message_id"));
                        else
                            mAdapter.addItem(items.getJSONObject(i).getString("topic"), items.getJSONObject(i).getString("body"), "more", items.getJSONObject(i).getString("message_id"));
                    }
                    // Set after each list reply, so the list shows no rows until the first reply
                    // has been parsed.
                    lv.setAdapter(mAdapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // GetResponse requires a Void return, and null is the only value that type can hold.
        return null;
    }
}
