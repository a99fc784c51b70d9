/*
 * Shows the area list for one country, and optionally one state, fetched from the server under
 * "plan_area", and sends each tap either to plan details or to the contact screen. onCreateView
 * builds the adapter, creates the request, sends the iso2/from/state_id query and wires up the
 * list. The reply later arrives in getData, which fills the same adapter the list already shows.
 * The fragment's arguments must carry iso2 and from, because both the query and the onward
 * navigation read them.
 */
package com.peltevan.mylogin.plans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.newuser.UserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanArealistFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;

    /**
     * Arguments are attached only when non-null, but onCreateView reads getArguments() without a
     * check, so a fragment built with null arguments fails there.
     */
    public static PlanArealistFragment newInstance(Bundle args) {
        PlanArealistFragment fragment = new PlanArealistFragment();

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
        getActivity().setTitle(R.string.area_code_list);
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        // Created before the request is sent, so getData always has an adapter to add rows to.
        mAdapter = new SettingsAdapter(getContext(), 0);

        // Must run before the two myNetwork calls below, which would otherwise hit a null field.
        executeServerReq();

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("iso2", getArguments().getString("iso2"));
            jobj.put("from", getArguments().getString("from"));
            // The "" default keeps this from failing when state_id is absent. The key is sent only
            // for a non-empty id, so the server sees no state_id at all rather than an empty one.
            if (getArguments().getString("state_id", "").length()> 0)
                jobj.put("state_id", getArguments().getString("state_id"));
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

                        // sid holds the row's group_id from getData. A row without one sends the
                        // user to the contact screen instead of plan details.
                        if (mAdapter.getItem(position).sid.length() > 0) {
                            mAdapter.setItem(mAdapter.getPosition(position), "check");

                            Bundle args = new Bundle();
                            args.putString("iso2", getArguments().getString("iso2"));
                            args.putString("from", getArguments().getString("from"));
                            args.putString("group_id", mAdapter.getItem(position).sid);

                            if (getActivity() instanceof TabHomeActivity) {
                                ((TabHomeActivity) getActivity()).openNewContentFragment("myplaninfo", args);
                            } else
                            if (getActivity() instanceof UserActivity) {
                                ((UserActivity) getActivity()).openNewContentFragment("myplaninfo", args);
                            }
                        }else{
                            if (getActivity() instanceof TabHomeActivity) {
                                ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", null);
                            } else
                            if (getActivity() instanceof UserActivity) {

                                // Under UserActivity the contact screen opens only when
                                // Singleton.getInstance().getGblStr() is non-null and not
                                // "Unknown". Otherwise a permission dialog with a single OK button
                                // is shown, while TabHomeActivity skips this check.
                                if (Singleton.getInstance().getGblStr() != null && !Singleton.getInstance().getGblStr().equals("Unknown")) {

                                    ((UserActivity) getActivity()).openNewContentFragment("contactus", null);

                                } else {
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.permission_error));
                                    alertDialog.setMessage(getString(R.string.anonymouse_alert));

                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                }
                            }
                        }
                }
            }
        });

        return view;
    }

    public void executeServerReq() {
        // Setting getResponse to this fragment is how the reply reaches getData.
        myNetwork = new MyNetwork("plan_area", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        try {
            JSONObject jobj = new JSONObject(result);
            // Any success value other than 0 is treated as a list reply.
            if (jobj.getInt("success") == 0) {
                Log.d(TAG, jobj.getString("error_message"));
                Toast.makeText(getActivity(), jobj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {

                JSONArray jArr = jobj.getJSONArray("lists");

                // Each row shows "area_code - area_name", with an empty value and group_id kept as
                // its sid for the click handler. A missing key throws out of the loop, so rows
                // added before it stay and later ones are dropped: with five entries where the
                // third lacks area_name, only the first two appear.
                for (int i = 0; i < jArr.length(); i++) {
                    mAdapter.addItem(jArr.getJSONObject(i).getString("area_code") + " - " + jArr.getJSONObject(i).getString("area_name"), "", "more", jArr.getJSONObject(i).getString("group_id"));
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
