/*
 * Shows the states of one country, fetched from the server under "plan_state", and opens the area
 * list for the state the user taps. onCreateView creates the adapter and the request, sends iso2
 * and from from the arguments, and wires up the list. getData later fills the adapter from the
 * reply. A tap passes iso2, from and the row's state_id on as arguments, and the area list adds
 * that state_id to its own query.
 */
package com.peltevan.mylogin.plans;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanStatelistFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;

    public static PlanStatelistFragment newInstance(Bundle args) {
        PlanStatelistFragment fragment = new PlanStatelistFragment();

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.state_list);
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        // Built before the request goes out, so the reply always has an adapter to fill.
        mAdapter = new SettingsAdapter(getContext(), 0);

        // Creates myNetwork, which the getObjectQ and execute calls below depend on.
        executeServerReq();

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("iso2", getArguments().getString("iso2"));
            jobj.put("from", getArguments().getString("from"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jobj);
        myNetwork.execute();

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mAdapter.getItemViewType(position) != 1) {

                        // Every row whose view type is not 1 navigates, even one whose sid came
                        // back empty. In that case the area list receives an empty state_id and
                        // leaves it out of its query.
                        mAdapter.setItem(mAdapter.getPosition(position), "check");

                        Bundle args = new Bundle();
                        args.putString("iso2", getArguments().getString("iso2"));
                        args.putString("from", getArguments().getString("from"));
                        args.putString("state_id", mAdapter.getItem(position).sid);

                        // Only the two known host activities can open the next screen; under any
                        // other host the tap only marks the row.
                        if (getActivity() instanceof TabHomeActivity) {
                            ((TabHomeActivity) getActivity()).openNewContentFragment("planarealist", args);
                        } else
                        if (getActivity() instanceof UserActivity) {
                            ((UserActivity) getActivity()).openNewContentFragment("planarealist", args);
                        }
                }
            }
        });

        return view;
    }

    public void executeServerReq() {
        myNetwork = new MyNetwork("plan_state", true, getActivity());
        // Makes this fragment the receiver whose getData gets the reply.
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        try {
            JSONObject jobj = new JSONObject(result);
            // A success of 0 shows the server's error_message; any other value is read as a list.
            if (jobj.getInt("success") == 0) {
                Log.d(TAG, jobj.getString("error_message"));
                Toast.makeText(getActivity(), jobj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {

                JSONArray jArr = jobj.getJSONArray("lists");

                // The row label is "state_code - state_name", the value is empty and sid carries
                // state_id for the tap handler. A JSONException on any entry stops the loop,
                // keeping the rows already added.
                for (int i = 0; i < jArr.length(); i++) {
                    mAdapter.addItem(jArr.getJSONObject(i).getString("state_code") + " - " + jArr.getJSONObject(i).getString("state_name"), "", "more", jArr.getJSONObject(i).getString("state_id"));
                }

                if (jArr.length() == 0)
                    Toast.makeText(getActivity(), R.string.no_area_list_found, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

}
