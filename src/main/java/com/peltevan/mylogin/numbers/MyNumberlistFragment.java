/*
 * Shows the user's phone numbers fetched from the server and opens a detail screen for the tapped
 * one. Each time the view is built, it clears the new-number notice flag, sends a "profile"
 * request with the device token, and wires footer buttons that open the country list or go back.
 * getData fills the adapter from the reply's "full_did" array and keeps that array in arr. The
 * click handler reads arr at the tapped position, relying on one adapter row per array entry in
 * the same order. The host is cast to TabHomeActivity for the token and for opening the next
 * screens.
 */
package com.peltevan.mylogin.numbers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNumberlistFragment extends Fragment implements GetResponse {

    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    private SettingsAdapter mAdapter;
    /**
     * Set by getData. It is null until the first successful reply and is indexed by list position
     * in the click handler.
     */
    private JSONArray arr;

    public static MyNumberlistFragment newInstance(Bundle bundle) {
        MyNumberlistFragment myFragment = new MyNumberlistFragment();
        if (bundle != null) {
            myFragment.setArguments(bundle);
        }
        return myFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        getActivity().setTitle(getString(R.string.my_phone_numbers));

        View footer = inflater.inflate(R.layout.fragment_footer, null);
        TextView desc = (TextView) footer.findViewById(R.id.footer_desc);
        desc.setText(getString(R.string.my_numbers_desc));

        // Resets the "new_number" flag to "no" once this screen is seen; commit writes it
        // synchronously.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("new_number_notice", Context.MODE_PRIVATE);
        if(sharedPreferences.getString("new_number", "no").equals("yes")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("new_number", "no");
            editor.commit();
        }

        Button btn_top = (Button) footer.findViewById(R.id.btn_save);
        btn_top.setText(getString(R.string.buy_more_numbers));
        btn_top.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("countrylist", null);
            }
        });

        Button btn_cancel = (Button) footer.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // A fresh adapter is made for each view, so the reply refills it from empty.
        mAdapter = new SettingsAdapter(getContext(),3);

        // executeServerReq must come first, because it creates the MyNetwork that getObjectQ and
        // execute use.
        executeServerReq();

        //run request
        JSONObject object = new JSONObject();
        try {
            object.put("device",((TabHomeActivity)getActivity()).getMyToken());
            object.put("platform", "Android");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //run request
        myNetwork.getObjectQ(object);
        myNetwork.execute();

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.addFooterView(footer);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter.getItemViewType(position) != 1) {
                    Log.d("APP", "VALUE: ->" + mAdapter.getItem(position).label);
                    mAdapter.setItem(mAdapter.getPosition(position),"check");

                    try {
                        // Tests the raw server name, not the shown label. A name containing " (DID
                        // " after its first character, which includes the status rows built in
                        // getData, opens "numberinfo" with fields taken from "detail". Any other
                        // name opens "mynumberinfo" with the row label as "VALUE".
                        if (arr.getJSONObject(position).getString("name").indexOf(" (DID ")>0) {
                            Bundle bundle = new Bundle();
                            // The limit of 5 keeps any further "!" inside the last part:
                            // "a!b!c!d!e!f" gives did "a", from "b", iso2 "c", area_code "d" and
                            // area_name "e!f".
                            String[] did_arr = arr.getJSONObject(position).getString("detail").split("!", 5);
                            bundle.putString("did", did_arr[0]);
                            bundle.putString("VALUE", did_arr[0]);
                            bundle.putString("from", did_arr[1]);
                            bundle.putString("iso2", did_arr[2]);
                            bundle.putString("area_code", did_arr[3]);
                            bundle.putString("area_name", did_arr[4]);
                            ((TabHomeActivity) getActivity()).openNewContentFragment("numberinfo", bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("VALUE", mAdapter.getItem(position).label);
                            ((TabHomeActivity) getActivity()).openNewContentFragment("mynumberinfo", bundle);

                        }
                    } catch (Exception e) {
                        // Any failure, such as arr still being null before a reply or a detail
                        // with fewer than five parts, is printed and no screen opens.
                        e.printStackTrace();
                    }
                }
            }

        });

        return view;
    }

    public void executeServerReq() {
        // set up request
        myNetwork = new MyNetwork("profile", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        // A reply that comes after the screen was left has no activity to show it.
        if (!isAdded()) return null;

        try {
            JSONObject jobj = new JSONObject(result);
            int success = jobj.getInt("success");
            // An integer "success" of 0 means the error message is logged and shown as a toast,
            // and no rows are added.
            if (success == 0) {
                Log.d(TAG, jobj.getString("error_message"));
                Toast.makeText(getActivity(), jobj.getString("error_message"), Toast.LENGTH_LONG).show();

            } else {
                arr = jobj.getJSONArray("full_did");

                for (int i = 0; i < arr.length(); i++) {
                    // Status suffixes are cut from the name and replaced. For example, "N (DID
                    // Submitted)" shows as "N" plus the processing label in brackets, with the
                    // submitted text as subtitle. Processed, Handled and Submitted all show the
                    // processing label, while Requested shows the not-activated one.
                    if (arr.getJSONObject(i).getString("name").indexOf(" (DID Processed)")>0) {
                        mAdapter.addItem(arr.getJSONObject(i).getString("name").substring(0, arr.getJSONObject(i).getString("name").indexOf(" (DID Processed)")) + " (" + getString(R.string.processing_dot) + ")", getString(R.string.did_processed), "more", null);
                    } else if (arr.getJSONObject(i).getString("name").indexOf(" (DID Handled)")>0) {
                        mAdapter.addItem(arr.getJSONObject(i).getString("name").substring(0, arr.getJSONObject(i).getString("name").indexOf(" (DID Handled)")) + " (" + getString(R.string.processing_dot) + ")", getString(R.string.did_handled), "more", null);
                    } else if (arr.getJSONObject(i).getString("name").indexOf(" (DID Submitted)")>0) {
                        mAdapter.addItem(arr.getJSONObject(i).getString("name").substring(0, arr.getJSONObject(i).getString("name").indexOf(" (DID Submitted)")) + " (" + getString(R.string.processing_dot) + ")", getString(R.string.did_submitted), "more", null);
                    } else if (arr.getJSONObject(i).getString("name").indexOf(" (DID Requested)")>0) {
                        mAdapter.addItem(arr.getJSONObject(i).getString("name").substring(0, arr.getJSONObject(i).getString("name").indexOf(" (DID Requested)")) + " (" + getString(R.string.not_activated) + ")", getString(R.string.did_requested), "more", null);
                    } else {
                        // Names with no status suffix show their "detail" as the subtitle.
                        mAdapter.addItem(arr.getJSONObject(i).getString("name"), arr.getJSONObject(i).getString("detail"), "more", null);
                    }
                }

            }

        } catch (JSONException e) {
            // A malformed reply is only printed; rows added before the failure stay in the list.
            e.printStackTrace();
        }


        return null;
    }

}
