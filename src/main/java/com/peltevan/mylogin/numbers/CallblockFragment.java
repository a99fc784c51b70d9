/*
 * Lists the block entries for one phone number and lets the user remove a selected entry. The view
 * adds a footer with a description and two buttons, then sends a "mynumber_blocklist" request for
 * the number. Tapping a row stores that row's bid. The remove button confirms and sends
 * "mynumber_removeblock" with the stored bid. Both requests report to the same getData, which
 * tells the replies apart by their keys. It fills the list for the first request and leaves the
 * screen after a successful removal.
 */
package com.peltevan.mylogin.numbers;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallblockFragment extends Fragment implements GetResponse {

    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;
    private String phone_number;
    /**
     * Holds the id of the last row tapped. The remove button treats an empty string as "nothing
     * selected".
     */
    private String bid = "";

    public static CallblockFragment newInstance(Bundle params) {
        CallblockFragment f = new CallblockFragment();
        if(params != null) f.setArguments(params);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_sublist, container, false);

        // phone_number stays null when the VALUE argument is absent. It is both the title suffix
        // and the number sent in the list request.
        if(getArguments() != null && getArguments().getString("VALUE") != null) {
            phone_number = getArguments().getString("VALUE");
        }
        getActivity().setTitle(getString(R.string.set_call_block)+" "+phone_number);

        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // The footer holds the description text and the save and cancel buttons. It scrolls as the
        // list's last item.
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.fragment_footer, null);

        TextView footer_desc = (TextView) linearLayout.findViewById(R.id.footer_desc);
        footer_desc.setText(getString(R.string.call_block_desc));

        mAdapter = new SettingsAdapter(getContext(), 0);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.addFooterView(linearLayout);

        // executeServerReq replaces myNetwork each time it is called. The request object must
        // therefore be queued on the instance it just created, before execute.
        executeServerReq("mynumber_blocklist");
        JSONObject jo = new JSONObject();
        try {
            jo.put("number", phone_number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jo);
        myNetwork.execute();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 클릭시 선택 표시
                if (mAdapter.getItemViewType(position) != 1) {
                    // sid is the bid that getData stored as the fourth argument of addItem. Each
                    // tap overwrites the previous choice.
                    bid = mAdapter.getItem(position).sid;
                    mAdapter.setItem(mAdapter.getPosition(position), "check");
                }
            }
        });

        Button call_block_button = (Button) linearLayout.findViewById(R.id.btn_save);
        call_block_button.setText(R.string.remove_from_call_block_list);
        call_block_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no row tapped, an error dialog is shown and no request is sent.
                if(bid.isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.call_block_error));
                    alertDialog.setMessage(getString(R.string.call_block_error_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.remove_call_block_confirmation));
                    alertDialog.setMessage(getString(R.string.call_block_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_to_remove),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A fresh MyNetwork is built for the removal, so its reply
                                    // also goes to getData. The reply is expected to carry
                                    // "remove_block".
                                    executeServerReq("mynumber_removeblock");
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("bid", bid);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    myNetwork.getObjectQ(jo);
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
                    // AlertDialog creates its buttons only in show(), so getButton must run after
                    // show() to find the cancel button to gray.
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                }
            }
        });

        Button cancel_button = (Button) linearLayout.findViewById(R.id.btn_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel just pops the screen without contacting the server.
                getActivity().onBackPressed();
            }
        });


        return view;
    }

    public void executeServerReq(String function_name) {
        myNetwork = new MyNetwork(function_name, true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int success = jsonObject.getInt("success");
            if(success == 0) {
                Log.d(TAG, jsonObject.getString("error_message"));
                Toast.makeText(getActivity(), jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // "remove_block" is checked before "lists", so a reply with both keys is treated
                // as a removal. A successful reply with neither key changes nothing.
                if(jsonObject.has("remove_block")) {
                    Toast.makeText(getActivity(), R.string.call_block_return, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else if (jsonObject.has("lists")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("lists");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The number becomes the row label. The bid goes in the fourth slot, which
                        // the click handler reads back as sid.
                        mAdapter.addItem(jsonArray.getJSONObject(i).getString("number"), null, null, jsonArray.getJSONObject(i).getString("bid"));
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
