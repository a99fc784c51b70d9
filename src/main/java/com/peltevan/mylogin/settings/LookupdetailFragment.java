/*
 * Shows one saved number lookup fetched from the server. onCreateView reads the lookup id from the
 * "VALUE" argument and sends it as a "lookup_detail" request, together with the device's UTC
 * offset in seconds. getData then fills in the number, type, time and a list of result fields,
 * which is longer for advanced lookups. The two footer buttons open the contact screen or go back.
 */
package com.peltevan.mylogin.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single request sent from onCreateView is answered through GetResponse in getData.
 */
public class LookupdetailFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private MyNetwork myNetwork;

    /**
     * Only getData fills these; until a reply arrives they keep the layout's text.
     */
    TextView phoneNumber, lookupType, lookupTime, lookupResult;

    public LookupdetailFragment() {
    }

    /**
     * Callers must pass arguments that hold "VALUE", because onCreateView reads them without a
     * null check.
     */
    public static LookupdetailFragment newInstance(Bundle args) {
        LookupdetailFragment fragment = new LookupdetailFragment();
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
        final View v = inflater.inflate(R.layout.fragment_lookupdetail, container, false);
        getActivity().setTitle(getString(R.string.lookup_detail));

        phoneNumber = v.findViewById(R.id.phone_number);
        lookupType = v.findViewById(R.id.lookup_type);
        lookupTime = v.findViewById(R.id.lookup_time);
        lookupResult = v.findViewById(R.id.lookup_result);

        // The layout's save button is relabelled and reused to open the contact screen.
        Button btn_contact = v.findViewById(R.id.btn_save);
        btn_contact.setText(getString(R.string.contact_us));
        btn_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", null);
            }
        });

        // The layout's cancel button is relabelled and goes back through the activity's back
        // handling.
        Button btn_goback = v.findViewById(R.id.btn_cancel);
        btn_goback.setText(getString(R.string.go_back));
        btn_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // This must run before the request is filled, because it creates the MyNetwork used below;
        // the request is sent again each time the view is created.
        executeServerReq();

        // pass local timezone to server
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        JSONObject jObj = new JSONObject();
        try {
            // The id is sent as the string it arrived as in the arguments.
            jObj.put("lookup_id", getArguments().getString("VALUE"));
            // The offset includes daylight saving for the current instant. For example, UTC-5 is
            // -18000000 ms and is sent as "-18000".
            jObj.put("timezone_seconds", Long.toString(tz.getOffset(now.getTime()) / 1000));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jObj);
        myNetwork.execute();

        return v;
    }

    /**
     * The action is fixed to "lookup_detail", and this fragment is registered so the reply is
     * handled in getData.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("lookup_detail", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String resultJsonStr) {
        // A reply that arrives after the fragment is detached is dropped, since the toast and the
        // views need an attached activity.
        if (!isAdded()) return null;
        try {
            JSONObject jObject = new JSONObject(resultJsonStr);
            // success 0 means the server refused the request; only its error_message is shown and
            // the fields stay as they were.
            if (jObject.getInt("success") == 0) {
                Log.d(TAG, jObject.getString("error_message"));
                Toast.makeText(getActivity(), jObject.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // These three fields are set before the result text, so if a later key is missing
                // they stay filled while the result view is left unchanged.
                phoneNumber.setText(jObject.getString("did"));
                lookupType.setText(jObject.getString("type"));
                lookupTime.setText(jObject.getString("updatetime"));

                // Only "advanced" adds the roaming, validity and reachability lines; any other
                // type gets the shorter list.
                if (jObject.getString("type").equals("advanced")) {
                    lookupResult.setText("international_format_number: " + jObject.getString("international_format_number")
                            + "\nnational_format_number: " + jObject.getString("national_format_number")
                            + "\ncountry_code: " + jObject.getString("country_code")
                            + "\ncountry_name: " + jObject.getString("country_name")
                            + "\ncountry_prefix: " + jObject.getString("country_prefix")
                            + "\n\ncharge: $" + jObject.getString("charge")
                            + "\ncurrent_carrier_network_code: " + jObject.getString("current_carrier_network_code")
                            + "\ncurrent_carrier_name: " + jObject.getString("current_carrier_name")
                            + "\ncurrent_carrier_country: " + jObject.getString("current_carrier_country")
                            + "\ncurrent_carrier_network_type: " + jObject.getString("current_carrier_network_type")
                            + "\n\nported: " + jObject.getString("ported")
                            + "\nroaming_status: " + jObject.getString("roaming_status")
                            + "\nroaming_country_code: " + jObject.getString("roaming_country_code")
                            + "\nroaming_network_code: " + jObject.getString("roaming_network_code")
                            + "\nroaming_network_name: " + jObject.getString("roaming_network_name")
                            + "\n\ncaller_name: " + jObject.getString("caller_name")
                            + "\nfirst_name: " + jObject.getString("first_name")
                            + "\nlast_name: " + jObject.getString("last_name")
                            + "\ncaller_type: " + jObject.getString("caller_type")
                            + "\n\nvalid_number: " + jObject.getString("valid_number")
                            + "\nreachable: " + jObject.getString("reachable"));
                } else {
                    lookupResult.setText("international_format_number: " + jObject.getString("international_format_number")
                            + "\nnational_format_number: " + jObject.getString("national_format_number")
                            + "\ncountry_code: " + jObject.getString("country_code")
                            + "\ncountry_name: " + jObject.getString("country_name")
                            + "\ncountry_prefix: " + jObject.getString("country_prefix")
                            + "\n\ncharge: $" + jObject.getString("charge")
                            + "\ncurrent_carrier_network_code: " + jObject.getString("current_carrier_network_code")
                            + "\ncurrent_carrier_name: " + jObject.getString("current_carrier_name")
                            + "\ncurrent_carrier_country: " + jObject.getString("current_carrier_country")
                            + "\ncurrent_carrier_network_type: " + jObject.getString("current_carrier_network_type")
                            + "\n\nported: " + jObject.getString("ported")
                            + "\ncaller_name: " + jObject.getString("caller_name")
                            + "\nfirst_name: " + jObject.getString("first_name")
                            + "\nlast_name: " + jObject.getString("last_name")
                            + "\ncaller_type: " + jObject.getString("caller_type"));
                }
            }
        } catch (JSONException e) {
            // A missing key or an unparseable reply ends here; it is only printed and no request
            // is retried.
            e.printStackTrace();
        }

        return null;
    }

}
