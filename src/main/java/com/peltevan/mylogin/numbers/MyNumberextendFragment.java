/*
 * Lets the user choose how many months to extend a number and sends that choice to the server.
 * onCreate refills the shared MyObject.extendMap with period keys and their labels, onCreateView
 * lists those labels, and a tap stores the matching key in choosed_period. Save builds the request
 * through executeServerReq and sends the number from the "VALUE" argument with that period.
 * getData then either shows the server's error or goes back.
 */
package com.peltevan.mylogin.numbers;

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
import com.peltevan.mylogin.LoginActivity;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNumberextendFragment extends Fragment implements GetResponse {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    private SettingsAdapter mAdapter;
    private String choosed_period = null;

    public static MyNumberextendFragment newInstance(Bundle bundle) {
        MyNumberextendFragment myFragment = new MyNumberextendFragment();
        if (bundle != null) {
            myFragment.setArguments(bundle);
        }
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map is static and shared, so it is cleared before refilling; this keeps out entries
        // left from an earlier creation. Keys are month counts, and "12" is labelled as one year.
        MyObject.extendMap.clear();
        MyObject.extendMap.put("1", getString(R.string.extend_1_month));
        MyObject.extendMap.put("2", getString(R.string.extend_2_month));
        MyObject.extendMap.put("3", getString(R.string.extend_3_month));
        MyObject.extendMap.put("6", getString(R.string.extend_6_month));
        MyObject.extendMap.put("9", getString(R.string.extend_9_month));
        MyObject.extendMap.put("12", getString(R.string.extend_1_year));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        getActivity().setTitle(getString(R.string.extend_title));

        LinearLayout footer;
        footer = (LinearLayout) getLayoutInflater(
                savedInstanceState).inflate(R.layout.fragment_footer, null);

        TextView desc = (TextView) footer.findViewById(R.id.footer_desc);
        desc.setText(getString(R.string.extend_desc));

        mAdapter = new SettingsAdapter(getContext(),0);
        // Rows are added in the map's iteration order, one per period.
        for (Map.Entry<String, String> entry : MyObject.extendMap.entrySet()) {
            mAdapter.addItem(entry.getValue(), null, null, null);
        }

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.addFooterView(footer);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows of view type 1 are not selectable. For other rows, the label is passed to
                // MyObject.getObjectKey under "extend" to get the period key, and the row is
                // marked with "check".
                if (mAdapter.getItemViewType(position) != 1) {
                    choosed_period = MyObject.getObjectKey("extend", mAdapter.getItem(position).label);
                    mAdapter.setItem(mAdapter.getPosition(position),"check");
                }
            }
        });

        Button save = (Button) footer.findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Must run before getObjectQ and execute below, because it creates the MyNetwork
                // they use. A new one is made on each tap and registered with this fragment as its
                // callback.
                executeServerReq();


                JSONObject object = new JSONObject();
                try {
                    object.put("number", getArguments().getString("VALUE"));
                    // If no row was tapped, choosed_period is null and org.json's put removes the
                    // key, so the request goes out without a period.
                    object.put("period", choosed_period);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                myNetwork.getObjectQ(object);
                myNetwork.execute();
            }
        });

        Button cancel = (Button) footer.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    public void executeServerReq() {
        // set up request
        myNetwork = new MyNetwork("extend_number",true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        // A reply that comes after the screen was left has no activity to show it.
        if (!isAdded()) return null;

        // The reply is JSON with an integer "success". A value of 0 means "error_message" is
        // logged and shown as a toast and the screen stays open; any other value leaves the
        // screen. A reply that does not parse is only printed.
        try {
            JSONObject jo = new JSONObject(result);
            int success = jo.getInt("success");
            if (success == 0) {
                Log.d(TAG, jo.getString("error_message"));
                Toast.makeText(getActivity(), jo.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                getActivity().onBackPressed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
