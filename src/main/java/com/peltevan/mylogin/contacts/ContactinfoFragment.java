/*
 * Shows one contact's details fetched from a server and lets the user edit, delete, call or text
 * its numbers. On view creation it reads the "name" and "VALUE" arguments, splits VALUE into a
 * device id and a record id, and sends a "phonebook" request. The reply comes back through the
 * GetResponse callback getData, which fills a ContactAdapter with a name header, then one header
 * per array-valued key of "list" with one row per number. Delete follows the same path with a
 * "delete_phonebook" request, and a reply marked done=delete refreshes recent calls and goes back.
 * Because executeServerReq replaces the myNetwork field, it must run before each
 * getObjectQ/execute pair.
 */
package com.peltevan.mylogin.contacts;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.RecyclerItemClickListener;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactinfoFragment extends Fragment  implements GetResponse {
    // 创建String类型TAG用于调试
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private ContactAdapter mAdapter;
    private MyNetwork myNetwork;
    private String displayName;
    /**
     * Holds the device id at [0] and the record id at [1], split from "VALUE" in onCreateView;
     * both the detail request and the delete request read it.
     */
    private String[] pieces;

    // newInstance constructor for creating fragment with arguments
    public static ContactinfoFragment newInstance(Bundle args) {
        ContactinfoFragment fragment = new ContactinfoFragment();
        // Arguments are attached only when non-null, yet onCreateView reads "name" and "VALUE"
        // from them, so callers must pass a Bundle holding both.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recycler, container, false);

        getActivity().setTitle(getString(R.string.contact_details));

        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout - size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
        // specify an adapter
        mAdapter = new ContactAdapter();

        this.displayName = getArguments().getString("name");
        // Creates the MyNetwork instance that the getObjectQ and execute calls below rely on.
        executeServerReq("phonebook");
        JSONObject jsonParams = new JSONObject();
        try {
            // The limit of 2 splits only at the first colon, so "abc:12:x" gives ["abc", "12:x"];
            // VALUE needs at least one colon for pieces[1] to exist.
            pieces = getArguments().getString("VALUE").split(":", 2);
            jsonParams.put("deviceid", pieces[0]);
            jsonParams.put("recordid", pieces[1]);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jsonParams);
        myNetwork.execute();


        Button saveButton = (Button) v.findViewById(R.id.btn_save);
        saveButton.setText(getString(R.string.update_contact));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The update screen receives the same name and VALUE, so it addresses the same
                // device and record.
                bundle.putString("name", getArguments().getString("name"));
                bundle.putString("VALUE", getArguments().getString("VALUE"));

                ((TabHomeActivity) getActivity()).openNewContentFragment("contactupdate", bundle);
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        cancelButton.setText(getString(R.string.delete_contact));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

                // The buttons and texts are set on the created dialog rather than on the builder.
                final AlertDialog dialog = alertbox.create();
                dialog.setTitle(getString(R.string.delete_contact_notice));
                dialog.setMessage(getString(R.string.delete_contact_question));

                // 设置 “确认” 按钮
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_to_delete),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                Log.d(TAG, "yes:" + pieces[0] + ":" + pieces[1]);

                                // dismiss, then send the delete request
                                d.dismiss();

                                // Swaps in a fresh request bound to this fragment; its reply
                                // reaches getData, which recognises it by done equal to "delete".
                                executeServerReq("delete_phonebook");
                                JSONObject jsonParams = new JSONObject();
                                try {
                                    jsonParams.put("deviceid", pieces[0]);
                                    jsonParams.put("recordid", pieces[1]);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(jsonParams);

                                myNetwork.execute();
                            }
                        });

                // 设置 “取消” 按钮
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_to_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {

                        // just dismiss
                        d.dismiss();
                    }
                });

                // 显示提示框
                dialog.show();

                // 设置 “取消” 按钮字样颜色为灰色
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        });


        return v;
    }


    /**
     * Each call builds a new MyNetwork for the given action and registers this fragment as its
     * response handler, replacing any earlier instance held in the field.
     */
    public void executeServerReq(String action) {
        myNetwork = new MyNetwork(action, true, getActivity());
        myNetwork.getResponse = ContactinfoFragment.this;
    }


    /**
     * Handles the replies to both the detail request and the delete request, choosing the branch
     * from the JSON fields.
     */
    @Override
    public Void getData(String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONObject jsonList;

            // A success value of 0 means failure: the server's error_message is logged and shown
            // in a toast, and nothing else changes.
            if (jsonObj.getInt("success") == 0) {
                Log.d(TAG, jsonObj.getString("error_message"));
                Toast.makeText(getActivity(), jsonObj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {

                // Any successful reply without done equal to "delete" is treated as the contact's
                // detail list.
                if (jsonObj.has("done") && jsonObj.get("done").equals("delete")) {
                    ((TabHomeActivity) getActivity()).recentcallsFragment.refreshRecentcalls();
                    getActivity().onBackPressed();
                } else {
                    // The first header and row show the name passed in the arguments, not a field
                    // from the reply.
                    mAdapter.addSectionHeaderItem("Contact Name", null, null, null);
                    mAdapter.addItem(displayName, null, null, null);

                    jsonList = jsonObj.getJSONObject("list");
                    Iterator<String> iter = jsonList.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // Only array-valued keys become sections, and other values in "list" are
                        // skipped. Each array element must be an object with a "number" string, or
                        // a JSONException ends parsing.
                        if (jsonList.get(key) instanceof JSONArray) {
                            // labels wrapped as "_$!<...>!$_" are shown without the markers
                            if (key.startsWith("_$!<") && key.endsWith(">!$_")) {
                                // Strips the four-character markers on each side, for example
                                // "_$!<Mobile>!$_" becomes "Mobile".
                                mAdapter.addSectionHeaderItem(key.substring(4,key.length()-4), null, null, null);
                            } else {
                                mAdapter.addSectionHeaderItem(key, null, null, null);
                            }

                            JSONArray value = (JSONArray) jsonList.get(key);
                            for (int i = 0; i < value.length(); ++i) {
                                mAdapter.addItem(value.getJSONObject(i).getString("number"), null, "more", null);
                            }
                        }
                    }
                    // The adapter is attached only after it has been filled, so the list stays
                    // empty until a detail reply arrives.
                    mRecyclerView.setAdapter(mAdapter);

                    mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Only rows whose adapter item has a non-empty label are wired. That
                            // label is stored as the view's tag and later becomes the number that
                            // is dialled or texted.
                            if (mAdapter.getItem(position) != null && mAdapter.getItem(position).label != null && !TextUtils.isEmpty(mAdapter.getItem(position).label)) {
                                TextView txt_call = (TextView) view.findViewById(R.id.value);
                                // Tapping a row only installs these listeners, so the call or SMS
                                // happens on a later tap of the value or arrow text.
                                if (!TextUtils.isEmpty(txt_call.getText())) {
                                    // Store the number on the view and call it on click.
                                    txt_call.setTag(mAdapter.getItem(position).label);
                                    txt_call.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Get the stored number.
                                            String tag = v.getTag().toString();

                                            // Keeps only digits and plus signs, so "+1 (555)
                                            // 010-2" becomes "+15550102" before convertPhoneNumber
                                            // formats it.
                                            String regEx2 = "[^0-9+]";
                                            Pattern p2 = Pattern.compile(regEx2);
                                            Matcher m2 = p2.matcher(tag);

                                            String call_text = m2.replaceAll("").trim();
                                            call_text = MyObject.convertPhoneNumber(call_text);
                                            Log.d("APP", "CALL: ->" + call_text);
                                            ((TabHomeActivity) getActivity()).selectPage(0);
                                            ((TabHomeActivity) getActivity()).keypadFragment.makeCall(call_text);
                                        }
                                    });
                                }

                                TextView txt_sms = (TextView) view.findViewById(R.id.arrow);
                                if (!TextUtils.isEmpty(txt_sms.getText())) {
                                    // Store the number on the view and open SMS on click.
                                    txt_sms.setTag(mAdapter.getItem(position).label);
                                    txt_sms.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Get the stored number.
                                            String tag = v.getTag().toString();

                                            String regEx2 = "[^0-9+]";
                                            Pattern p2 = Pattern.compile(regEx2);
                                            Matcher m2 = p2.matcher(tag);

                                            String sms_number = m2.replaceAll("").trim();
                                            sms_number = MyObject.convertSMSNumber(sms_number);
                                            Log.d("APP", "SMS: ->" + sms_number);
                                            // A leading plus left after conversion is dropped
                                            // before the number goes to the SMS screen, so "+4412"
                                            // becomes "4412".
                                            if (sms_number.substring(0, 1).equals("+")) {
                                                sms_number = sms_number.substring(1);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("VALUE", sms_number);
                                            ((TabHomeActivity) getActivity()).openNewContentFragment("sms", bundle);
                                        }
                                    });
                                }
                            }

                        }
                    }));

                }
            }

        } catch (JSONException e) {
            // A malformed reply or missing field ends parsing at that point with only a stack
            // trace, and rows added before it stay in the adapter.
            e.printStackTrace();
        }

        return null;
    }
}
