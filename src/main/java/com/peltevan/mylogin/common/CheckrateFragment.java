/*
 * Builds a rate-lookup screen: a list whose header holds a number field, three plan buttons and a
 * result line, and whose rows are filled with popular rates from the server. Every request first
 * goes through executeServerReq, which creates a fresh MyNetwork and points its response callback
 * back at this fragment. Only after that are getObjectQ and execute called on the new instance.
 * All replies land in getData, which tells them apart by content: a zero "success" shows a toast,
 * a "rate" key fills the result line, and anything else is read as the "lists" array of rows.
 */
package com.peltevan.mylogin.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the GetResponse target of every MyNetwork it creates, so both single-rate and rate-list
 * replies share one handler.
 */
public class CheckrateFragment extends Fragment implements GetResponse {

    /**
     * The tag is taken from TabHomeActivity's simple name, so log lines from this fragment carry
     * that tag.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * Created before the "rate_list" request is sent, so getData always has an adapter to append
     * rows to.
     */
    private SettingsAdapter mAdapter;
    /**
     * Kept as a field rather than a local because getData writes the looked-up rate into it after
     * a reply arrives.
     */
    private TextView mResult;
    /**
     * Replaced by each executeServerReq call; the getObjectQ and execute calls that follow act on
     * the newest instance.
     */
    private MyNetwork myNetwork;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);

        // Inflated with no parent because it is attached to the ListView as a header row, not to
        // the container.
        LinearLayout headerView = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_checkrate, null);

        getActivity().setTitle(getString(R.string.check_rate)); //change the title bar

        // Final so the three button listeners can read and flag the same field.
        final EditText mNumber = (EditText) headerView.findViewById(R.id.phone_number);
        mResult = (TextView) headerView.findViewById(R.id.rate_result);

        TextView popularRates = (TextView) headerView.findViewById(R.id.popular_rates);
        // Tapping the label opens a notice dialog explaining the list, which its only button
        // dismisses.
        popularRates.setText(getString(R.string.popular_rates) + " \u2139\ufe0f");
        popularRates.setOnClickListener(new TextView.OnClickListener()  {
            public void onClick(View v)
            {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(getString(R.string.notice));
                dialog.setMessage(getString(R.string.rate_list_desc));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });

        Button standardBtn = (Button) headerView.findViewById(R.id.btn_standard);
        // Standard plan lookup. An empty field gets the "required" error, and a non-digit or
        // wrongly sized number gets the range error. Otherwise it sends {"number": ..., "plan":
        // 1}.
        standardBtn.setOnClickListener(new LinearLayout.OnClickListener()  {
            public void onClick(View v)
            {
                // Reset errors.
                mNumber.setError(null);
                // Clears the previous rate so an invalid entry or a pending lookup never shows an
                // old result.
                mResult.setText("");

                // Read the entered number.
                String number = mNumber.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Validate the number.
                if (TextUtils.isEmpty(number)) {
                    mNumber.setError(getString(R.string.error_field_required));
                    focusView = mNumber;
                    cancel = true;
                } else if (!isNumberValid(number)) {
                    mNumber.setError(getString(R.string.phone_number_between));
                    focusView = mNumber;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    // Must run before the JSON is handed over, because it creates the MyNetwork
                    // that getObjectQ and execute use.
                    executeServerReq("get_rate");

                    JSONObject json = new JSONObject();
                    try {
                        json.put("number", number);
                        json.put("plan", 1);    //standard
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    myNetwork.getObjectQ(json);
                    myNetwork.execute();
                }
            }
        });

        Button premiumBtn = (Button) headerView.findViewById(R.id.btn_premium);
        // Same flow as the standard button; only the plan value, 2, differs.
        premiumBtn.setOnClickListener(new LinearLayout.OnClickListener()  {
            public void onClick(View v)
            {
                // Reset errors.
                mNumber.setError(null);
                mResult.setText("");

                // Read the entered number.
                String number = mNumber.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Validate the number.
                if (TextUtils.isEmpty(number)) {
                    mNumber.setError(getString(R.string.error_field_required));
                    focusView = mNumber;
                    cancel = true;
                } else if (!isNumberValid(number)) {
                    mNumber.setError(getString(R.string.phone_number_between));
                    focusView = mNumber;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    executeServerReq("get_rate");

                    JSONObject json = new JSONObject();
                    try {
                        json.put("number", number);
                        json.put("plan", 2);    //premium
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    myNetwork.getObjectQ(json);
                    myNetwork.execute();
                }
            }
        });

        Button goldBtn = (Button) headerView.findViewById(R.id.btn_gold);
        // Same flow again, sending plan 3.
        goldBtn.setOnClickListener(new LinearLayout.OnClickListener()  {
            public void onClick(View v)
            {
                // Reset errors.
                mNumber.setError(null);
                mResult.setText("");

                // Read the entered number.
                String number = mNumber.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Validate the number.
                if (TextUtils.isEmpty(number)) {
                    mNumber.setError(getString(R.string.error_field_required));
                    focusView = mNumber;
                    cancel = true;
                } else if (!isNumberValid(number)) {
                    mNumber.setError(getString(R.string.phone_number_between));
                    focusView = mNumber;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    executeServerReq("get_rate");

                    JSONObject json = new JSONObject();
                    try {
                        json.put("number", number);
                        json.put("plan", 3);    //gold
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    myNetwork.getObjectQ(json);
                    myNetwork.execute();
                }
            }
        });

        mAdapter = new SettingsAdapter(getContext(), 0);

        // Requested once per view creation with a null payload; the reply's "lists" array becomes
        // the adapter rows in getData.
        executeServerReq("rate_list");
        myNetwork.getObjectQ(null);
        myNetwork.execute();

        ListView mListView = (ListView) view.findViewById(R.id.list);
        // The header is added before setAdapter, the order that older ListView versions require.
        mListView.addHeaderView(headerView);    //add LinearLayout to the ListView as header
        mListView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Accepts 8 to 20 characters inclusive, all digits. For example, "12345678" passes, while
     * "1234567" (too short) and "+12345678" (non-digit) fail. The empty string is caught by the
     * caller before this runs.
     */
    private boolean isNumberValid(String number) {
        return TextUtils.isDigitsOnly(number) && number.length() >= 8 && number.length() <= 20;
    }

    public void executeServerReq(String cmd) {
        // Every request gets a new MyNetwork because the command name is fixed at construction.
        myNetwork = new MyNetwork(cmd, true, getActivity());
        myNetwork.getResponse = CheckrateFragment.this;
    }

    @Override
    public Void getData(String result) {
        JSONObject json;

        try {
            json = new JSONObject (result);
            if(json.getInt("success") == 0) {
                Log.d(TAG, json.getString("error_message"));
                Toast.makeText(MyApplication.getContext(), json.getString("error_message"), Toast.LENGTH_LONG).show();
            } else if (json.has("rate")) {
                mResult.setText(json.getString("name") + " " + json.getString("rate") + "  \u00a2");
            } else {
                JSONArray arr = json.getJSONArray("lists");
                // Each array element adds one row of name and rate; rows are only appended, never
                // cleared here.
                for (int i = 0; i < arr.length(); i++) {
                    mAdapter.addItem(arr.getJSONObject(i).getString("name"), arr.getJSONObject(i).getString("rate") +
                            "  \u00a2", null, null);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
