/*
 * Lists the rate plan labels from MyObject.rateplanMap, checks the row whose label equals the
 * "VALUE" argument, and lets a tap move the check. A footer below the list holds the description
 * and the save and cancel buttons. Save sends the chosen map key as "rateplan" through MyNetwork
 * "update_rateplan". getData then shows the server's error or goes back.
 */
package com.peltevan.mylogin.settings;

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

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the rate plans from MyObject.rateplanMap, marks the current one ("VALUE", its label) and
 * saves the chosen key to the server.
 */
public class RateplanFragment extends Fragment implements GetResponse {

    /**
     * Rows are added in the map's iteration order; the tap handler reads labels back from here.
     */
    private SettingsAdapter mAdapter;
    /**
     * Holds the map key, not the displayed label; set from the argument or from a tapped row.
     */
    private String choosed_rateplan = null;
    private MyNetwork myNetwork;

    /**
     * Log tag taken from the home activity's simple name.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    public static RateplanFragment newInstance(Bundle args) {
        RateplanFragment fragment = new RateplanFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the base class.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sublist, container, false);
        getActivity().setTitle(getString(R.string.rate_plan_list));
        // Inflated without a parent because it becomes the ListView's footer row, which the list
        // lays out itself.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_footer, null);
        TextView footer = layout.findViewById(R.id.footer_desc);
        footer.setText(getString(R.string.rate_plan_desc));

        mAdapter = new SettingsAdapter(getContext(), 0);
        // If two keys share the label in "VALUE", both rows are checked and choosed_rateplan ends
        // with the later key.
        for (Map.Entry<String, String> entry : MyObject.rateplanMap.entrySet()) {
            // When no label matches, nothing is checked and choosed_rateplan stays null until a
            // row is tapped.
            if (entry.getValue().equals(getArguments().getString("VALUE"))) {
                mAdapter.addItem(entry.getValue(), null, "check", null);
                choosed_rateplan = entry.getKey();
            } else {
                mAdapter.addItem(entry.getValue(), null, null, null);
            }
        }

        ListView lv = v.findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        lv.addFooterView(layout);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row reports id -1 and is no plan.
                if (id < 0) return;
                // Rows of view type 1 can't be chosen; tapping one leaves the choice unchanged.
                if (mAdapter.getItemViewType(position) != 1) {
                    // The label is the map's own value, so the key lookup finds it.
                    choosed_rateplan = MyObject.getObjectKey("rateplan", mAdapter.getItem(position).label);
                    // The list position goes through getPosition before the row is marked "check".
                    mAdapter.setItem(mAdapter.getPosition(position), "check");
                }
            }
        });

        Button save = layout.findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // executeServerReq must run first: it creates the MyNetwork instance the payload
                // is queued on.
                executeServerReq();
                JSONObject my_obj = new JSONObject();
                try {
                    // With choosed_rateplan still null, JSONObject.put removes the key, so the
                    // request carries no "rateplan".
                    my_obj.put("rateplan", choosed_rateplan);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(my_obj);
                // The reply arrives in getData through the getResponse set in executeServerReq.
                myNetwork.execute();
            }
        });

        Button cancel = layout.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen without saving.
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    /**
     * Builds a new request on every save and routes its reply to this fragment's getData.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("update_rateplan", true, getActivity());
        myNetwork.getResponse = this;
    }

    /**
     * On success the screen closes; on failure the error is shown and the selection is kept.
     */
    @Override
    public Void getData(String result) {
        try {
            JSONObject my_obj = new JSONObject(result);
            if (my_obj.getInt("success") == 0) {
                Log.d(TAG, my_obj.getString("error_message"));
                Toast.makeText(getActivity(), my_obj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // Closes the screen only after the server accepted the plan.
                getActivity().onBackPressed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
