/*
 * Edit screen for an existing contact's phone numbers. onCreateView sends a phonebook request,
 * using a device id and a record id split from the VALUE argument. getData turns a successful
 * reply's "list" into rows of ContactEditAdapter: a name header, the name, then a header for each
 * JSON array and an editable row for each number, with the number's id kept as the row's value.
 * Save sends an update_phonenumber request that maps each visible number row's id to its current
 * text. Both requests use the myNetwork field and the same getData callback: a success with a list
 * builds the rows, and a success without one goes back a screen.
 */
package com.peltevan.mylogin.contacts;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.RecyclerItemClickListener;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContacteditFragment extends Fragment implements GetResponse {
    private final static String TAG = TabHomeActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private ContactEditAdapter mAdapter;
    private MyNetwork myNetwork;
    /**
     * VALUE split at its first colon: device id, then record id.
     */
    private String [] pieces;
    private String displayName;


    /**
     * Args are stored only when non-null, and onCreateView reads name and VALUE from them, so
     * callers must pass a bundle.
     */
    public static ContacteditFragment newInstance(Bundle args) {
        ContacteditFragment fragment = new ContacteditFragment();
        if (args!=null) {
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
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        getActivity().setTitle(getString(R.string.update_contact));

        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // Created empty and attached to the RecyclerView only in getData, after its rows are
        // added.
        mAdapter = new ContactEditAdapter();

        //retrieve name from arguments
        displayName = getArguments().getString("name");

        // Must come before getObjectQ and execute below, since it creates myNetwork.
        executeServerReq("phonebook");


        JSONObject jo = new JSONObject();
        try {

            // A limit of 2 keeps later colons in the record id. Example: "abc:12:3" gives "abc"
            // and "12:3". VALUE must contain a colon for pieces[1] to exist.
            pieces = getArguments().getString("VALUE").split(":", 2);

            jo.put("deviceid",pieces[0]);
            jo.put("recordid",pieces[1]);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jo);
        myNetwork.execute();

        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setText(getString(R.string.save_update));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ask for confirmation before saving
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.alert));
                alertDialog.setMessage(getString(R.string.save_contact_question));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_to_save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Replaces myNetwork, so the update reply also arrives in getData.
                                executeServerReq("update_phonenumber");
                                JSONObject jo = new JSONObject();
                                try {
                                    // Walks the attached child views, not the adapter data; each
                                    // child's adapter position picks its item.
                                    for(int i=0;i<mRecyclerView.getChildCount();i++) {
                                        View itemView = mRecyclerView.getChildAt(i);
                                        // Child views are recycled, so the adapter position, not
                                        // the child index, identifies the item.
                                        int position = mRecyclerView.getChildAdapterPosition(itemView);
                                        // Skips header and name rows. The name row also has a text
                                        // view, but it is not an EditText.
                                        if(mAdapter.getItemViewType(position)==ContactEditAdapter.TYPE_ITEM) {
                                            if(itemView.findViewById(R.id.text) instanceof EditText) {
                                                String phoneNumber = ((EditText) itemView.findViewById(R.id.text)).getText().toString();
                                                Log.d(TAG, "number:" + phoneNumber + ",key:" + mAdapter.getItem(position).value);
                                                // Keyed by the number's id, which getData stored as
                                                // the item's value. Example: id 17 with "5550123"
                                                // typed gives {"17":"5550123"}.
                                                jo.put(mAdapter.getItem(position).value, phoneNumber);

                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(jo);
                                myNetwork.execute();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_to_save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // Styled after show, once the button exists.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);


            }

        });
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setText(getString(R.string.cancel_update));
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without sending the update request.
                getActivity().onBackPressed();
            }

        });

        return view;
    }
    public void executeServerReq(String serverURL) {
        myNetwork = new MyNetwork(serverURL,true,getActivity());
        myNetwork.getResponse = this;
    }
    @Override
    public Void getData(String result) {

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(result);
            Integer code = jsonObj.getInt("success");
            // 0 means failure; any other value is treated as success.
            if(code==0)
            {

                Log.d(TAG, jsonObj.getString("error_message"));
                Toast.makeText(getActivity(), jsonObj.getString("error_message"), Toast.LENGTH_LONG).show();
            }
            else
            {

                if(jsonObj.has("list")) {

                    // Header at position 0 and name at position 1 match the adapter, which always
                    // treats position 1 as the name row.
                    mAdapter.addSectionHeaderItem("Contact Name", null, null, null);
                    mAdapter.addItem(displayName, null, null, null);
                    JSONObject jsonList = jsonObj.getJSONObject("list");
                    Iterator<String> keys = jsonList.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        // Only array values become sections; other values under "list" are
                        // skipped.
                        if(jsonList.get(key) instanceof JSONArray ) {
                            mAdapter.addSectionHeaderItem(key,null , null, null);
                            JSONArray aj = (JSONArray) jsonList.get(key);
                            for(int j=0; j<aj.length();j++) {
                                // The number is shown as the label and its id is kept as the value
                                // for Save.
                                mAdapter.addItem(aj.getJSONObject(j).getString("number") , aj.getJSONObject(j).getString("id"), null, null);
                            }

                        }

                    }

                    // Rows are appended to the same adapter, so a second reply with a list adds
                    // its rows after the existing ones and registers another touch listener.
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()
                    {
                        // Taps are received but do nothing.
                        @Override public void onItemClick(View view, int position)
                        {


                        }
                    }));
                } else {
                    //no list in the response: go back to the previous screen
                    getActivity().onBackPressed();
                }
            }


        } catch (JSONException e) {
            // A parse failure only prints a stack trace and leaves the list as it was.
            e.printStackTrace();
        }
        return null;
    }
}
