/*
 * Shows the call usage records for one phone number and lets the user reload them or leave the
 * screen. onCreateView reads the number from the "VALUE" argument, builds the list with a footer,
 * and starts a "mynumber_usage" request. The reload button repeats the same steps. Each request
 * goes through executeServerReq, which builds a new MyNetwork and registers this fragment as its
 * GetResponse. The reply arrives in getData, which fills the shared adapter or reacts to an error
 * or block-removal reply.
 */
package com.peltevan.mylogin.numbers;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallusageFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;
    private String phone_number;
    private String bid = "";

    public static CallusageFragment newInstance(Bundle args) {
        CallusageFragment f = new CallusageFragment();

        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, @Nullable ViewGroup container,
             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sublist, container, false);

        // Without a "VALUE" argument, phone_number keeps its field default of null, and both the
        // title and the request body use it.
        if (getArguments() != null && getArguments().getString("VALUE") != null) {
            phone_number = getArguments().getString("VALUE");
        }
        getActivity().setTitle(getString(R.string.check_usage) + " " + phone_number);

        LinearLayout footer = (LinearLayout)
                getLayoutInflater(savedInstanceState)
                        .inflate(R.layout.fragment_footer, null);

        final TextView desc = footer.findViewById(R.id.footer_desc);
        desc.setText(getString(R.string.check_usage_desc));

        mAdapter = new SettingsAdapter(getContext(), 3);

        final ListView listView = v.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.addFooterView(footer);
        // executeServerReq is what assigns myNetwork, so it must run before getObjectQ and
        // execute; otherwise those calls would reach the previous instance or a null field.
        executeServerReq("mynumber_usage");
        JSONObject object = new JSONObject();
        try {
            object.put("number", phone_number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(object);
        myNetwork.execute();

        Button btn_save = (Button) footer.findViewById(R.id.btn_save);
        btn_save.setText(R.string.reload);
        // Reload builds a fresh MyNetwork and sends the same request again rather than re-running
        // the old one. The rows are replaced only when getData receives a "lists" reply.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                executeServerReq("mynumber_usage");
                JSONObject object = new JSONObject();
                try {
                    object.put("number", phone_number);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(object);
                myNetwork.execute();
            }
        });

        Button btn_cancel = (Button) footer.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().onBackPressed();

            }
        });

        return v;

    }

    /**
     * Creates a new MyNetwork for the given mode on every call and points its response callback at
     * this fragment, so getData handles whatever that request returns.
     */
    public void executeServerReq(String mode) {

        myNetwork = new MyNetwork(mode, true, getActivity());
        myNetwork.getResponse = this;
    }

    /**
     * A reply with success 0 only shows error_message. Otherwise a "remove_block" key takes
     * priority over "lists": it shows a notice and leaves the screen. A JSONException, such as one
     * from a missing key, is only printed, so rows added before the failing entry stay in the
     * list.
     */
    public Void getData(String result) {
        JSONObject object;
        try {
            object = new JSONObject(result);
            if (object.getInt("success") == 0) {
                Log.d(TAG, object.getString("error_message"));
                Toast.makeText(getActivity(), object.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {

                if (object.has("remove_block")) {
                    Toast.makeText(getActivity(), R.string.call_block_return, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();

                } else if (object.has("lists")) {

                    // Clearing first makes a reload replace the earlier rows instead of appending
                    // to them.
                    mAdapter.clearData();
                    JSONArray data = object.getJSONArray("lists");
                    for (int i = 0; i < data.length(); i++) {
                        // A non-empty status is appended in parentheses. For example, minutes
                        // "12", cost "0.50" and status "paid" give the minutes label, ": 12", two
                        // spaces, the cost label and ": $0.50 (paid)". An empty status drops the
                        // parenthesised part.
                        if( data.getJSONObject(i).getString("status").length() > 0 ) {
                            mAdapter.addItem(data.getJSONObject(i).getString("date"), getString(R.string.minutes) + ": " + data.getJSONObject(i).getString("minutes") + "  " + getString(R.string.cost) + ": $" + data.getJSONObject(i).getString("cost") + " (" + data.getJSONObject(i).getString("status") + ")", null, null);
                        }
                        else {
                            mAdapter.addItem(data.getJSONObject(i).getString("date"), getString(R.string.minutes) + ": " + data.getJSONObject(i).getString("minutes") + "  " + getString(R.string.cost) + ": $" + data.getJSONObject(i).getString("cost"), null, null);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
