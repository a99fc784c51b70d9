/*
 * Fetches a country list from the server and routes the user on to the next screen. onCreateView
 * turns on the host's country-list menu and starts a "country_list" request; getData turns the
 * reply into adapter rows. A tap on the first row opens the number list with a fixed bundle, and a
 * tap on any other row opens the area list for that country. The host may be TabHomeActivity or
 * UserActivity; each step casts to whichever one it is and does nothing for any other host.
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

import androidx.annotation.Nullable;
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

public class CountrylistFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;

    public static CountrylistFragment newInstance(Bundle args) {
        CountrylistFragment f = new CountrylistFragment();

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

        getActivity().setTitle(getString(R.string.country_region_list));

        // The flag is set and the menu rebuilt only while the flag is false, so later re-creations
        // leave the already visible menu alone.
        if ( getActivity() instanceof TabHomeActivity) {
            if (!((TabHomeActivity) getActivity()).isCountryListMenuVisible) {
                ((TabHomeActivity) getActivity()).isCountryListMenuVisible = true;
                //set the menu to visible
                ((TabHomeActivity) getActivity()).invalidateOptionsMenu();
            }
        }
        else if ( getActivity() instanceof UserActivity ) {
            if (!((UserActivity) getActivity()).isCountryListMenuVisible) {
                ((UserActivity) getActivity()).isCountryListMenuVisible = true;
                //set the menu to visible
                ((UserActivity) getActivity()).invalidateOptionsMenu();
            }
        }
            // The adapter exists before the request starts, so getData always has an adapter to
            // add rows to.
            mAdapter = new SettingsAdapter(getContext(), 0);

        // executeServerReq assigns myNetwork, so it must come before getObjectQ and execute; here
        // no query object is sent.
        executeServerReq();
        myNetwork.getObjectQ(null);
        myNetwork.execute();

        final ListView listView = v.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // view type 1 is a separator row
                if (mAdapter.getItemViewType(position) != 1) {

                    Log.d("APP", "VALUE: ->" + mAdapter.getItem(position).label);
                    mAdapter.setItem(mAdapter.getPosition(position), "check");

                    // Row 0 is the first server entry, which getData adds with only its region
                    // text. Tapping it opens "numberlist" with the fixed values below instead of
                    // reading anything from the row.
                    if (position == 0) {

                        Bundle countrylistBundle = new Bundle();
                        countrylistBundle.putString("did", "211");
                        countrylistBundle.putString("iso2", "US");
                        countrylistBundle.putString("area_code", "15672444");
                        countrylistBundle.putString("area_name", "Toledo, NW Ohio");

                        if ( getActivity() instanceof TabHomeActivity) {
                            ((TabHomeActivity) getActivity()).openNewContentFragment("numberlist", countrylistBundle);
                        }
                        else if ( getActivity() instanceof UserActivity ) {
                            ((UserActivity) getActivity()).openNewContentFragment("numberlist", countrylistBundle);
                        }
                    } else {
                        Bundle countrylistBundle = new Bundle();
                        // getData stores each value as "-" plus did, and substring(1) drops that
                        // sign: did "44" is stored as "-44" and passed on as "44". Both sides must
                        // change together.
                        countrylistBundle.putString("VALUE", mAdapter.getItem(position).value.substring(1));
                        // sid holds the entry's iso2 code, which getData passes as the last
                        // addItem argument.
                        countrylistBundle.putString("iso2", mAdapter.getItem(position).sid);

                        if ( getActivity() instanceof TabHomeActivity) {
                            ((TabHomeActivity) getActivity()).openNewContentFragment("arealist", countrylistBundle);
                        }
                        else if ( getActivity() instanceof UserActivity ) {
                            ((UserActivity) getActivity()).openNewContentFragment("arealist", countrylistBundle);
                        }
                    }


                }
            }
        });

        return v;
    }

    public void executeServerReq() {

        myNetwork = new MyNetwork("country_list", true, getActivity());
        myNetwork.getResponse = this;
    }

    /**
     * A reply with success 0 shows only the error message. Otherwise rows are appended, in server
     * order, to whatever the adapter already holds. A JSONException stops processing: rows already
     * added are kept, and the empty-list notice is skipped.
     */
    public Void getData(String result) {
        JSONObject object;
        try {
            object = new JSONObject(result);
            if (object.getInt("success") == 0) {
                Log.d(TAG, object.getString("error_message"));
                Toast.makeText(getActivity(), object.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                JSONArray data = object.getJSONArray("lists");
                for (int i = 0; i < data.length(); i++) {
                    // The first entry gets only its region as a label, with no value and no iso2,
                    // which is why the click handler treats position 0 separately.
                    if (i == 0) {
                        mAdapter.addItem(data.getJSONObject(i).getString("region"), null, "more", null);
                    } else {
                        // For country_code "49", region "Germany", did "7" and iso2 "DE", this
                        // adds the label "+49 Germany", the value "-7" and the sid "DE".
                        mAdapter.addItem("+" + data.getJSONObject(i).getString("country_code") + " " + data.getJSONObject(i).getString("region"), "-" + data.getJSONObject(i).getString("did"), "more", data.getJSONObject(i).getString("iso2"));
                    }
                }

                // An empty "lists" array adds no rows and shows this notice instead.
                if( data.length() == 0 )
                    Toast.makeText(getActivity(), R.string.no_country_list_found, Toast.LENGTH_LONG).show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
