/*
 * Lets the user choose the dialing auto-prefix from a "no prefix" row followed by one row for each
 * region that libphonenumber supports. The "VALUE" argument decides which row starts checked and
 * scrolled into view. Taps update choosed_autoprefix and move the adapter's check mark. Save asks
 * for confirmation, then sends that choice as an "update_autoprefix" request through MyNetwork.
 * The reply comes back in getData, which on success stores the returned country code, flags a dial
 * notice, refreshes recent calls on the host TabHomeActivity and navigates back.
 */
package com.peltevan.mylogin.settings;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoprefixFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    private SettingsAdapter mAdapter;
    /**
     * Holds either the fixed token "No Prefix Mode" or a full row label. It stays null if the
     * argument matched no row and nothing was tapped, and Save then sends that null.
     */
    private String choosed_autoprefix=null;

    public static AutoprefixFragment newInstance(Bundle bundle){
        AutoprefixFragment fg = new AutoprefixFragment();
        if(bundle != null){
            fg.setArguments(bundle);
        }
        return fg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_countrylist, container, false);

        getActivity().setTitle("Auto Prefix Setting");

        //region "Title description"
        TextView txtView = (TextView) v.findViewById(R.id.footer_desc);
        txtView.setText(getString(R.string.auto_prefix_desc));

        // Requires arguments that carry a non-null "VALUE" string. It is compared exactly with "No
        // Prefix for All Calls", and otherwise searched for a parenthesised region code.
        String value = getArguments().getString("VALUE");
        Log.d("autoprefix", value);
        mAdapter = new SettingsAdapter(getContext(),0);
        // The argument's text "No Prefix for All Calls" differs from the token "No Prefix Mode"
        // that is kept as the choice.
        if("No Prefix for All Calls".equals(value)) {
            mAdapter.addItem(getString(R.string.no_prefix), null, "check",null);
            choosed_autoprefix = "No Prefix Mode";
        } else{
            mAdapter.addItem(getString(R.string.no_prefix), null, null, null);
        }
        int position_checked=0;
        Set<String> regions = PhoneNumberUtil.getInstance().getSupportedRegions();
        String[] regionCodes = regions.toArray(new String[regions.size()]);
        // Sorting by two-letter code fixes the row order, so "AD" comes before "AE" whatever the
        // country names are.
        Arrays.sort(regionCodes);
        for(int i=0; i < regions.size(); i++){
            Locale loc = new Locale("en", regionCodes[i]);
            // For "GB", getCountryCodeForRegion gives 44, so the label is "+44 ", then the country
            // name in the device's default display language, then " (GB)".
            String countryName = "+"+PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCodes[i]) +" "+ loc.getDisplayCountry()+ " " + "("+ regionCodes[i] + ")";
            // Only the "(XX)" part of the stored value matters. If several codes matched, each
            // would be checked, but the last match would set choosed_autoprefix and
            // position_checked.
            if (value.contains("("+regionCodes[i]+")")) {
                mAdapter.addItem(countryName, null, "check", null);
                choosed_autoprefix = countryName;
                // Row 0 is the no-prefix row, so region i sits at row i+1.
                position_checked=i+1;
            } else{
                mAdapter.addItem(countryName, null, null, null);
            }
        }

        ListView lv = (ListView) v.findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        // Scrolls the checked row to the top. position_checked stays 0, the no-prefix row, when no
        // region matched.
        lv.setSelection(position_checked);



        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Rows whose adapter view type is 1 ignore taps.
                if (mAdapter.getItemViewType(position) != 1) {
                    // Row 0 maps to the fixed "No Prefix Mode" token rather than its displayed
                    // text, while region rows keep their full label.
                    if (position == 0)
                        choosed_autoprefix = "No Prefix Mode";
                    else
                        choosed_autoprefix = mAdapter.getItem(position).label;

                    mAdapter.setItem(mAdapter.getPosition(position),"check");
                }
            }
        });

        Button btn_save = (Button) v.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is only sent after the user confirms it in this dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(AutoprefixFragment.this.getActivity()).create();
                alertDialog.setTitle(getString(R.string.notice));
                alertDialog.setMessage(getString(R.string.auto_prefix_note));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        // Creates a fresh myNetwork with this fragment as its listener. It must
                        // run before getObjectQ and execute below, which use that instance.
                        executeServerReq();

                        JSONObject curJob = new JSONObject();
                        try {
                            curJob.put("autoprefix", choosed_autoprefix);

                        } catch (JSONException e) {
                            // A failed put is only printed, and the request is still sent.
                            e.printStackTrace();
                        }

                        myNetwork.getObjectQ(curJob);
                        myNetwork.execute();
                    }});
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }});
                alertDialog.show();
                // getButton returns a button only after show(), so the colour is set afterwards.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setTextColor(Color.GRAY);
            }

        });

        Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }

        });

        return v;
    }

    /**
     * Each call replaces myNetwork, so every save uses its own "update_autoprefix" request.
     */
    public void executeServerReq(){
        myNetwork = new MyNetwork("update_autoprefix", true, getActivity());
        myNetwork.getResponse = AutoprefixFragment.this;
    }


    @Override
    public Void getData(String str) {
        // The reply can arrive after the fragment is detached, and getActivity would then be
        // unusable.
        if (!isAdded()) return null;
        try{
            JSONObject jObj = new JSONObject(str);
            // A "success" of 0 shows the server's error_message and keeps the screen open. A
            // missing key throws, and the exception is only printed.
            if(jObj.getInt("success")==0){
                Log.d(TAG, jObj.getString("error_message"));
                Toast.makeText(getActivity(),jObj.getString("error_message"),Toast.LENGTH_LONG).show();

            }
            else{
                // Stores the server's "countrycode" rather than the local label. The cast below
                // requires the host to be a TabHomeActivity.
                Singleton.getInstance().setRegStr(jObj.getString("countrycode"));
                MyApplication myApp = (MyApplication)getActivity().getApplication();
                myApp.setDialNotice(true);
                ((TabHomeActivity) getActivity()).recentcallsFragment.refreshRecentcalls();
                getActivity().onBackPressed();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
