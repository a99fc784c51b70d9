/*
 * Shows the area codes for one country and area, fetched from the server, and opens the number
 * list for a tapped code. onCreateView sets the title, creates an empty SettingsAdapter and starts
 * an "npa_list" request with the "iso2" and "area_code" arguments. getData later fills that same
 * adapter, turning entries with an empty area code into section headers and the rest into "(code)
 * name" items. Tapping an item parses its label back into code and name and asks the host activity
 * to open "numberlist".
 */
package com.peltevan.mylogin.numbers;

import android.os.Bundle;
import android.text.TextUtils;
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

public class NpalistFragment extends Fragment implements GetResponse {

    private ListView lv;
    private SettingsAdapter mAdapter;

    private MyNetwork myNetwork;

    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private JSONArray arr;

    public static NpalistFragment newInstance(Bundle args) {
        NpalistFragment fragment = new NpalistFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sublist,
                container, false);
        getActivity().setTitle(getString(R.string.area_code) + " : " + getArguments().getString("area_code"));

        // Built before the request starts so that getData has an adapter to add rows to.
        mAdapter = new SettingsAdapter(getContext(), 6);


        // Must run before getObjectQ and execute, which act on the MyNetwork it creates.
        executeServerReq();

        JSONObject params = new JSONObject();
        try {
            params.put("iso2", getArguments().getString("iso2"));
            params.put("area_code", getArguments().getString("area_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(params);
        myNetwork.execute();

        lv = v.findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                          // Rows of view type 1 ignore taps; only other rows lead
                                          // to a number list.
                                          if (mAdapter.getItemViewType(position) != 1) {
                                              String[] value;
                                              Log.d("APP", "VALUE: " + "->" + mAdapter.getItem(position).label);
                                              mAdapter.setItem(mAdapter.getPosition(position), "check");
                                              // Splits the label at its first space: "(212) New
                                              // York" gives "(212)" and "New York", and the
                                              // digits-only filter below turns the first part into
                                              // "212".
                                              value = mAdapter.getItem(position).label.split(" ", 2);

                                              final Bundle args = new Bundle();
                                              args.putString("did", "");
                                              args.putString("area_code", value[0].replaceAll("[^0-9]", ""));
                                              args.putString("area_name", value[1]);
                                              args.putString("iso2", getArguments().getString("iso2"));
                                              args.putString("pfunc", "");
                                              args.putString("ptype", "");
                                              args.putString("pdoc", "");

                                              // Item values are stored as "-" plus the section, so
                                              // substring(1) drops that dash; "-3" becomes "3" and
                                              // an empty section becomes an empty string.
                                              if (!TextUtils.isEmpty(mAdapter.getItem(position).value)) {
                                                  args.putString("section", mAdapter.getItem(position).value.substring(1));
                                              } 

                                              // Only these two host activities can open the next
                                              // fragment; under any other host the tap goes no
                                              // further.
                                              if (getActivity() instanceof TabHomeActivity) {
                                                  ((TabHomeActivity) getActivity()).openNewContentFragment("numberlist", args);
                                              } else if (getActivity() instanceof UserActivity) {
                                                  ((UserActivity) getActivity()).openNewContentFragment("numberlist", args);
                                              }
                                          }
                                      }
                                  }
        );

        return v;
    }

    /**
     * Replaces myNetwork with a new "npa_list" request whose reply is delivered to getData.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("npa_list", true, getActivity());
        myNetwork.getResponse = NpalistFragment.this;
    }

    /**
     * On "success" 0 the server's error message is logged and shown as a toast; otherwise rows are
     * added only while the fragment is attached, since the reply may come after it has left. JSON
     * errors are printed and the method returns null.
     */
    public Void getData(String result) {
        JSONObject json;
        Integer status;
        try {
            json = new JSONObject(result);
            status = json.getInt("success");
            if (status == 0) {
                Log.d(TAG, json.getString("error_message"));
                Toast.makeText(getActivity(), json.getString("error_message"), Toast.LENGTH_LONG).show();
            } else if (isAdded()) {
                arr = json.getJSONArray("lists");

                for (int i = 0; i < arr.length(); i++) {
                    // An empty area code marks a group title, so that entry becomes a section
                    // header showing its area name.
                    if (TextUtils.isEmpty(arr.getJSONObject(i).getString("area_code")))
                        mAdapter.addSectionHeaderItem(arr.getJSONObject(i).getString("area_name"), null, null, null);
                    else
                        mAdapter.addItem("(" + arr.getJSONObject(i).getString("area_code") + ") " + arr.getJSONObject(i).getString("area_name"), "-" + arr.getJSONObject(i).getString("section"), "more", null);
                }

                // Setting the adapter again makes the list redraw with the rows just added.
                if (mAdapter != null) {
                    lv.setAdapter(mAdapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
