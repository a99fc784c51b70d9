/*
 * Shows a list of areas fetched from the server and opens a number list for the area the user
 * taps. When the view is created, the fragment switches on the host activity's area-list menu. It
 * then sends an "area_list" request built from its arguments and public fields. The reply arrives
 * in getData, which fills the shared adapter. A tap on a row decodes the area code and name from
 * the row's value and passes them, with the reply's did, to the host's "numberlist" fragment.
 */
package com.peltevan.mylogin.numbers;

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

public class ArealistFragment extends Fragment implements GetResponse {

    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;

    /**
     * Set from the reply before any row is added, so every row a user can tap forwards the
     * server's value rather than the VALUE argument.
     */
    private String did = "";
    /**
     * These three values are sent with the request and forwarded to the number list unchanged.
     * They stay empty unless they are assigned on the instance before its view is created.
     */
    public String pfunc = "";
    public String ptype = "";
    public String pdoc = "";

    public static ArealistFragment newInstance(Bundle params) {
        ArealistFragment f = new ArealistFragment();
        if(params != null) f.setArguments(params);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        mAdapter = new SettingsAdapter(getContext(), 0);

        // The host's menu flag is set and the options menu rebuilt only when the flag is still
        // off. Hosts other than these two activities are left alone.
        if(getActivity() instanceof TabHomeActivity) {  // tabhomeactivity
            if(!((TabHomeActivity) getActivity()).isAreaListMenuVisible) {
                ((TabHomeActivity) getActivity()).isAreaListMenuVisible = true;
                ((TabHomeActivity) getActivity()).invalidateOptionsMenu();
            }
        } else if(getActivity() instanceof UserActivity) {
            if(!((UserActivity) getActivity()).isAreaListMenuVisible) {
                ((UserActivity) getActivity()).isAreaListMenuVisible = true;
                ((UserActivity) getActivity()).invalidateOptionsMenu();
            }
        }

        // This call must come first, because it creates the MyNetwork instance used by getObjectQ
        // and execute below. getArguments() is read without a null check, so the fragment needs a
        // Bundle that holds VALUE and iso2.
        executeServerReq();
        JSONObject jo = new JSONObject();
        try {
            jo.put("did", getArguments().getString("VALUE"));
            jo.put("iso2", getArguments().getString("iso2"));
            jo.put("pfunc", pfunc);
            jo.put("ptype", ptype);
            jo.put("pdoc", pdoc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jo);
        myNetwork.execute();

        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(mAdapter);


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 클릭시 선택 표시
                if (mAdapter.getItemViewType(position) != 1) {
                    Log.d("APP","VALUE: ->" + mAdapter.getItem(position).label);
                    mAdapter.setItem(mAdapter.getPosition(position), "check");
                    Bundle args = new Bundle();
                    args.putString("did", did);
                    // The value is built in getData as "-" + code + "!" + name. For "-02!Seoul",
                    // substring(1) gives "02!Seoul", which splits into ["02", "Seoul"]. The limit
                    // of 2 keeps any later "!" inside the name.
                    String[] area_array = mAdapter.getItem(position).value.substring(1).split("!",2);
                    args.putString("area_code", area_array[0]);
                    args.putString("area_name", area_array[1]);
                    args.putString("iso2", getArguments().getString("iso2"));
                    args.putString("pfunc", pfunc);
                    args.putString("ptype", ptype);
                    args.putString("pdoc", pdoc);

                    if(getActivity() instanceof TabHomeActivity) {
                        ((TabHomeActivity) getActivity()).openNewContentFragment("numberlist", args);
                    } else if(getActivity() instanceof UserActivity) {
                        ((UserActivity) getActivity()).openNewContentFragment("numberlist", args);
                    }
                }
            }
        });


        return view;
    }

    public void executeServerReq() {
        myNetwork = new MyNetwork("area_list", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String response) {
        // A reply that comes after the screen was left has no activity to show it.
        if (!isAdded()) return null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            int success = jsonObject.getInt("success");
            // A success of 0 shows the server's error_message. Any missing key throws
            // JSONException, which is only printed.
            if(success == 0) {
                Log.d(TAG, jsonObject.getString("error_message"));
                Toast.makeText(getActivity(), jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                did = jsonObject.getString("did");
                JSONArray jsonArray = jsonObject.getJSONArray("lists");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The label shows the code and name separated by a space. The value packs them
                    // behind a one-character prefix in the form the click handler splits.
                    mAdapter.addItem(jsonArray.getJSONObject(i).getString("area_code")+" "+jsonArray.getJSONObject(i).getString("area_name"), "-"+jsonArray.getJSONObject(i).getString("area_code")+"!"+jsonArray.getJSONObject(i).getString("area_name"), "more", null);
                }
                // This toast is reached only on success, when the server returns an empty lists
                // array.
                if(jsonArray.length() == 0) {
                    Toast.makeText(getActivity(), R.string.no_area_list_found, Toast.LENGTH_LONG).show();
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
