/*
 * Builds the list and its pull-to-refresh in onCreateView, then loads records only while signed
 * in; refreshRecentcalls can also be called from outside, as Foreground does after posting it to
 * the UI thread. A refresh empties the adapter and sends a "cdr" request, and getData fills rows
 * from the reply, keeping the records in arr and the reply's callingcode. The click listener reads
 * both of those later, so a row's details come from the last reply that carried records. mAdapter
 * is only created in onCreateView, so refreshRecentcalls and getData need the view to have been
 * made first.
 */
package com.peltevan.mylogin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recents tab: the call and SMS records fetched with "cdr". A row opens the record's detail
 * screen.
 */
public class RecentcallsFragment extends Fragment implements GetResponse {
    private static final String TAG = "RecentcallsFragment";
    private SwipeRefreshLayout swipeContainer;
    private MyNetwork myNetwork;
    private SettingsAdapter mAdapter;
    private TabHomeActivity mActivity;
    /**
     * Sent as the "cdr_type" field: every call and SMS record (the voicemail list asks for 4).
     */
    private int cdr_type = 0;
    /**
     * The records of the last reply, in row order.
     */
    private JSONArray arr = new JSONArray();
    /**
     * Null until a reply with records arrives; used to format unnamed numbers and handed to the
     * detail screen.
     */
    private String callingCode;
    public Boolean is_update = false;

    /**
     * With null args the fragment gets no arguments at all rather than an empty bundle.
     */
    public static RecentcallsFragment newInstance(Bundle args) {
        RecentcallsFragment fragment = new RecentcallsFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        mAdapter = new SettingsAdapter(getContext(), 3);

        ListView listview = (ListView) view.findViewById(R.id.list);
        listview.setAdapter(mAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                try {
                    // Rows are added in the order of the records, so the position is the index.
                    JSONObject record = arr.getJSONObject(position);
                    Bundle args = new Bundle();
                    args.putString("location", record.getString("location"));
                    args.putString("dest", record.getString("dest"));
                    args.putString("destname", record.getString("destname"));
                    args.putString("other", record.getString("other"));
                    args.putString("callingcode", callingCode);
                    args.putString("calltime", record.getString("calltime"));
                    args.putString("duration", record.getString("duration"));
                    args.putString("charge", record.getString("charge"));
                    args.putString("addon", record.getString("addon"));
                    args.putString("extra", record.getString("extra"));
                    args.putString("voicemail", record.getString("voicemail"));
                    ((TabHomeActivity) getActivity()).openNewContentFragment("calldetail", args);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // "Unknown" is the signed-out value (the tests set it back on sign-out), so a pull
                // while signed out only stops the spinner instead of sending a request.
                if (!Singleton.getInstance().getGblStr().equals("Unknown")) {
                    refreshRecentcalls();
                } else {
                    swipeContainer.setRefreshing(false);
                }
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Records load only when signed in.
        if (!Singleton.getInstance().getGblStr().equals("Unknown")) {
            refreshRecentcalls();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity stays null under any other host, and refreshRecentcalls then skips the tab
        // label.
        if (context instanceof TabHomeActivity) {
            mActivity = (TabHomeActivity) context;
        }
    }

    /**
     * Empties the list, drops the tab's badge and asks for the records again.
     */
    public void refreshRecentcalls() {
        is_update = false;
        if (mActivity != null) {
            // Tab index 2 is this tab; resetting its plain text replaces any label set when
            // records arrived.
            mActivity.tabLayout.getTabAt(2).setText(getString(R.string.recents));
        }
        // Clearing first means old rows vanish while the request is in flight; arr itself is only
        // replaced by the reply.
        mAdapter.clearData();
        mAdapter.notifyDataSetChanged();

        myNetwork = new MyNetwork("cdr", true, getActivity());
        myNetwork.getResponse = this;
        JSONObject my_obj = new JSONObject();
        try {
            // getOffset gives milliseconds for the current instant, daylight saving included;
            // UTC+8 gives 28800000 / 1000 = "28800", UTC-5 gives "-18000". Both fields go as
            // strings.
            my_obj.put("timezone_seconds", Long.toString(TimeZone.getDefault().getOffset(new Date().getTime()) / 1000));
            my_obj.put("cdr_type", Integer.toString(cdr_type));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(my_obj);
        myNetwork.execute();
    }

    /**
     * One row per record: the name (or the formatted number), the kind of record and the time.
     * The sid "f0:f1:f2" tells the adapter a missed call ("zero"), a new record ("new") and an
     * MMS ("mms").
     */
    @Override
    public Void getData(String response) {
        try {
            // Stopped before parsing, so the spinner ends even when the reply is not valid JSON.
            swipeContainer.setRefreshing(false);
            JSONObject jsonObj = new JSONObject(response);

            // A reply without "success" throws here and is only logged by the catch below.
            if (jsonObj.getInt("success") == 0) {
                Log.d(TAG, jsonObj.getString("error_message"));
                Toast.makeText(getActivity(), jsonObj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else if (jsonObj.has("calls")) {
                callingCode = jsonObj.getString("callingcode");
                arr = jsonObj.getJSONArray("calls");
                // A refresh sent before the view was made again answers into the new list too.
                mAdapter.clearData();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject record = arr.getJSONObject(i);
                    String name = record.getString("destname");
                    // An empty destname falls back to the number, formatted against the reply's
                    // calling code.
                    if (name.isEmpty()) {
                        name = MyObject.dest_to_display(record.getString("dest"), callingCode);
                    }
                    // Only an empty duration counts as missed; for example duration "", addon
                    // "new" and type "mms" give the sid "zero:new:mms", while duration "0" gives
                    // "full".
                    String missed = record.getString("duration").isEmpty() ? "zero" : "full";
                    mAdapter.addItem(name, record.getString("location"), record.getString("calltime"),
                            missed + ":" + record.getString("addon") + ":" + record.getString("type"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
