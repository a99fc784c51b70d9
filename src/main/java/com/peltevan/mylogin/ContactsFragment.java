/*
 * Shows the user's phone book fetched from the server as a list, and lets a tap open one contact,
 * add a new one or import from the device. refreshPhoneBooks clears the adapter and starts a
 * "phonebooks" MyNetwork request with this fragment as its GetResponse receiver; getData parses
 * the reply into adapter rows and keeps the reply's calling code for the add button. Import needs
 * READ_CONTACTS. When it is missing, mayRequestContacts asks for it and returns false, and the
 * contact list opens later from onRequestPermissionsResult once it is granted.
 */
package com.peltevan.mylogin;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment implements GetResponse {
    private static final String TAG = "ContactsFragment";
    private SwipeRefreshLayout swipeContainer;
    private MyNetwork myNetwork;
    private SettingsAdapter mAdapter;
    private View view;
    /**
     * Set back to false by each refreshPhoneBooks call; nothing else in this class sets it.
     */
    public Boolean is_update = false;
    /**
     * Taken from the last successful reply and passed to the add screen; it stays null until a
     * reply carries it.
     */
    private String callingcode;

    public static ContactsFragment newInstance(Bundle args) {
        ContactsFragment fragment = new ContactsFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list, container, false);

        // The footer is inflated without a parent and added below the list rows, so its two
        // buttons scroll with the list.
        LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.fragment_footer, null);
        TextView desc = footerView.findViewById(R.id.footer_desc);
        desc.setText(getString(R.string.contact_desc));

        mAdapter = new SettingsAdapter(getContext(), 0);

        ListView listview = (ListView) view.findViewById(R.id.list);
        listview.setAdapter(mAdapter);
        listview.addFooterView(footerView);

        // The list is only fetched when the global string is something other than "Unknown";
        // otherwise it stays empty.
        if (!Singleton.getInstance().getGblStr().equals("Unknown")) {
            // Read contacts
            refreshPhoneBooks();
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
                // Rows whose view type is 1 ignore taps; every other row opens the contact screen.
                if (mAdapter.getItemViewType(position) != 1) {
                    Log.d("APP", "VALUE: ->" + mAdapter.getItem(position).label);
                    mAdapter.setItem(mAdapter.getPosition(position), "check");

                    Bundle args = new Bundle();
                    args.putString("name", mAdapter.getItem(position).label);
                    // Stored values start with "-" (see getData), so substring(1) drops it:
                    // "-7:42" is passed as "7:42".
                    args.putString("VALUE", mAdapter.getItem(position).value.substring(1));
                    ((TabHomeActivity) getActivity()).openNewContentFragment("contactinfo", args);
                }
            }

        });

        // The footer's save and cancel buttons are reused here, relabelled as add and import.
        Button addButton = (Button) footerView.findViewById(R.id.btn_save);
        addButton.setText(getString(R.string.add_contact));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString("callingcode", callingcode);
                args.putString("fromView", "contacts");
                ((TabHomeActivity) getActivity()).openNewContentFragment("contactadd", args);
            }
        });

        Button importButton = (Button) footerView.findViewById(R.id.btn_cancel);
        importButton.setText(R.string.import_contacts);
        importButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the permission is still missing, nothing opens here; the list opens from
                // onRequestPermissionsResult instead.
                if (mayRequestContacts()) {
                    ((TabHomeActivity) getActivity()).openNewContentFragment("contactlist", null);
                }
            }

        });

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The same "Unknown" check as in onCreateView decides whether a pull reloads the
                // list.
                if (!Singleton.getInstance().getGblStr().equals("Unknown")) {
                    // Read contacts
                    refreshPhoneBooks();
                }
                // The spinner stops at once rather than when the reply arrives; the rows disappear
                // and come back when getData runs.
                swipeContainer.setRefreshing(false);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return view;
    }


    /**
     * The request code that onRequestPermissionsResult checks to recognise this request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;


    /**
     * Returns true only when contacts can be read now: always below Android M, where permissions
     * are granted at install, or when READ_CONTACTS is already granted. Otherwise it starts a
     * request and returns false.
     */
    private boolean mayRequestContacts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Sets the tab activity's no-stop-SIP flag before any permission prompt is shown.
        Foreground.get().tabHomeActivity.setNoStopSIP(true);
        // When the system says a rationale is due, the request waits until the user taps OK on an
        // indefinite snackbar; otherwise the system dialog appears straight away.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            Snackbar.make(view, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                        }
                    })
                    .show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_CONTACTS) {

            // Only one permission is asked for, so a single granted result is required; a denial
            // or an empty (cancelled) result opens nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Bundle args = new Bundle();
                // The extra "state" = "changed" argument is passed only on this path, not on the
                // import button's direct path.
                args.putString("state", "changed");
                ((TabHomeActivity) getActivity()).openNewContentFragment("contactlist", args);
            }
        }
    }

    /**
     * Order matters: the old rows are cleared and shown as cleared before the request starts, and
     * getResponse is set before execute so that the reply reaches getData.
     */
    public void refreshPhoneBooks() {
        is_update = false;
        mAdapter.clearData();
        mAdapter.notifyDataSetChanged();
        myNetwork = new MyNetwork("phonebooks", true, getActivity());
        myNetwork.getResponse = this;
        myNetwork.getObjectQ(null);
        myNetwork.execute();
    }

    @Override
    public Void getData(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);

            // A nonzero success value means the reply holds a list; 0 means it holds an
            // error_message instead.
            Integer success = jsonObj.getInt("success");
            if (!(success == 0)) {

                if (jsonObj.has("callingcode")) {
                    callingcode = jsonObj.getString("callingcode");
                }

                // Getting JSON Array node
                JSONArray lists = jsonObj.getJSONArray("lists");

                // looping through All Contacts
                for (int i = 0; i < lists.length(); i++) {
                    // Names win over the company: only when both the first and last name are empty
                    // is the company used as the label. For example, deviceid "7" and recordid
                    // "42" give the stored value "-7:42" in either case.
                    if (lists.getJSONObject(i).getString("firstName").isEmpty()
                            && lists.getJSONObject(i).getString("lastName").isEmpty()) {
                        mAdapter.addItem(lists.getJSONObject(i).getString("company"), "-" + lists.getJSONObject(i).getString("deviceid") + ":" + lists.getJSONObject(i).getString("recordid"), "more",null);
                    } else {
                        // First and last name are joined by one space, so an entry with only a
                        // first name gets a trailing space.
                        mAdapter.addItem(lists.getJSONObject(i).getString("firstName") + " " + lists.getJSONObject(i).getString("lastName"), "-" + lists.getJSONObject(i).getString("deviceid") + ":" + lists.getJSONObject(i).getString("recordid"), "more",null);
                    }
                }
            } else {
                Log.d(TAG, jsonObj.getString("error_message"));
                // A reply that comes after the fragment left its activity shows no toast.
                if (getActivity() != null)
                    Toast.makeText(getActivity(),
                            jsonObj.getString("error_message"),
                            Toast.LENGTH_LONG).show();
            }
        } catch (final JSONException e) {
            // A missing key stops the loop at that entry; rows added before it stay in the
            // adapter, and callingcode may already have been updated.
            e.printStackTrace();

        }
        return null;
    }


}
