/*
 * Shows the account's transactions fetched from the server, each as date, description and negated
 * amount, with a footer offering contact and back. onCreateView builds the empty list, sends a
 * "trans_list" request carrying the device's UTC offset, and attaches the adapter. getData later
 * fills that adapter from the reply.
 */
package com.peltevan.mylogin.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment implements GetResponse {

    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;

    private static final String TAG = TabHomeActivity.class.getSimpleName();

    public static TransactionsFragment newInstance(Bundle arguments) {
        TransactionsFragment fragment = new TransactionsFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        getActivity().setTitle(getString(R.string.transaction_list));

        // The shared footer layout is reused: its description is blanked and its save and cancel
        // buttons become contact-us and go-back.
        LinearLayout footer_section = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(
                R.layout.fragment_footer, null);
        TextView footer_desc = (TextView) footer_section.findViewById(R.id.footer_desc);
        footer_desc.setText("");
        Button btnsave = (Button) footer_section.findViewById(R.id.btn_save);
        btnsave.setText(getString(R.string.contact_us));

        btnsave.setOnClickListener(new View.OnClickListener() {

            // Opens the contact screen through the host activity, which must be a TabHomeActivity
            // for this cast.
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", null);
            }
        });

        Button btncancel = (Button) footer_section.findViewById(R.id.btn_cancel);
        btncancel.setText(getString(R.string.go_back));
        btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mAdapter = new SettingsAdapter(getContext(), 3);

        // The request is created and sent before the list is attached; rows appear only once
        // getData adds them.
        executeServerReq();
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        JSONObject Q = new JSONObject();
        try {
            // getOffset includes daylight saving at the current moment, and the milliseconds are
            // divided to seconds, so UTC+05:30 sends "19800" and UTC-08:00 sends "-28800".
            Q.put("timezone_seconds", Long.toString(tz.getOffset(now.getTime()) / 1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(Q);
        myNetwork.execute();

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);

        listView.addFooterView(footer_section);

        return view;
    }

    /**
     * Replaces myNetwork with a new trans_list request that reports back to getData.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("trans_list", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String responseJSON) {
        try {
            JSONObject responseObj = new JSONObject(responseJSON);

            Integer status = responseObj.getInt("success");
            // success 0 shows error_message as a toast; otherwise each entry of lists becomes one
            // row.
            if (status == 0) {
                String errorMessage = responseObj.getString("error_message");
                Log.d(TAG, errorMessage);
                Toast.makeText(getActivity(), responseObj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                JSONArray lists = responseObj.getJSONArray("lists");
                for (int i = 0; i < lists.length(); i++) {
                    // Amounts are shown as charges, so "4.99" displays as "-$ 4.99". A missing
                    // field throws, which stops the loop but keeps the rows already added.
                    mAdapter.addItem(
                            lists.getJSONObject(i).getString("trans_date"),
                            lists.getJSONObject(i).getString("description"),
                            "-$ " + lists.getJSONObject(i).getString("amount"),
                            null
                    );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
