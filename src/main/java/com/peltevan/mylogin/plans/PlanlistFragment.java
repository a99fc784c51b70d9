/*
 * Shows the country list for phone plans, fetched under "plan_country" with an empty query, and
 * sends each tap to plan details, a state list or an area list. getData packs two fields into each
 * row, and the click handler splits them back apart to build the next screen's arguments. A footer
 * below the list carries description text, a contact button and a back button. Under UserActivity
 * the contact button applies the same "Unknown" check as the area list. Opening the screen also
 * clears the stored new-plan notice.
 */
package com.peltevan.mylogin.plans;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class PlanlistFragment extends Fragment implements GetResponse{
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;

    public static PlanlistFragment newInstance(Bundle args) {
        PlanlistFragment fragment = new PlanlistFragment();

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
        View view = inflater.inflate(R.layout.fragment_sublist, container, false);
        getActivity().setTitle(R.string.phone_plan_country_list);

        // The footer is inflated with no parent and is added to the list only after the adapter is
        // set, so it appears below the last row.
        LinearLayout footerView =  (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_footer, null);
        TextView remind = (TextView) footerView.findViewById(R.id.footer_desc);

        String footerStr = getString(R.string.phone_plan_desc_1)+"\n\n"+getString(R.string.phone_plan_desc_2);
        remind.setText(footerStr);

        // new number notification remove
        SharedPreferences new_numb_Pref = getContext().getSharedPreferences("new_number_notice", Context.MODE_PRIVATE);
        // Reading with a default of "no" means a missing key counts as no pending notice.
        String new_numb_str = new_numb_Pref.getString("new_plan", "no");

        // The flag is rewritten only when it is set, so once this screen opens the notice stays
        // off until "yes" is stored again.
        if(new_numb_str.equals("yes")){
            SharedPreferences.Editor editor = new_numb_Pref.edit();
            editor.putString("new_plan", "no");
            // commit writes synchronously on this thread and returns a result that is not checked
            // here.
            editor.commit();
        }

        Button contact = (Button) footerView.findViewById(R.id.btn_save);
        contact.setText(getString(R.string.contact_us));
        contact.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {

                if (getActivity() instanceof TabHomeActivity) {
                    ((TabHomeActivity)getActivity()).openNewContentFragment("contactus", null);
                } else
                if (getActivity() instanceof UserActivity) {

                    // Under UserActivity, contact is allowed only when
                    // Singleton.getInstance().getGblStr() is non-null and not "Unknown";
                    // TabHomeActivity skips the check.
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
        });

        Button exit = (Button) footerView.findViewById(R.id.btn_cancel);
        exit.setText(getString(R.string.go_back));
        exit.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Leaves through the host activity's back handling.
                getActivity().onBackPressed();
            }
        });

        mAdapter = new SettingsAdapter(getContext(), 0);

        executeServerReq();

        // The country list takes no parameters, so an empty object is sent.
        JSONObject jobj = new JSONObject();
        myNetwork.getObjectQ(jobj);
        myNetwork.execute();

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Taps count only on rows whose view type is not 1 and whose label is non-empty.
                if (mAdapter.getItemViewType(position) != 1) {
                    if (mAdapter.getItem(position).label.length()>0 ){
                        mAdapter.setItem(mAdapter.getPosition(position), "check");

                        // A sid of exactly "!" means both group_id and plan_id were empty, so the
                        // row leads to a state or area list instead of plan details. A sid of
                        // "12!" or "!34" still takes this branch and passes an empty plan_id or
                        // group_id.
                        if (mAdapter.getItem(position).sid.length() > 0 && !mAdapter.getItem(position).sid.equals("!")) {

                            if (getActivity() instanceof TabHomeActivity) {

                                // substring(1) drops the leading "-", and the limit of 2 keeps any
                                // later "!" inside from: "-US!a!b" gives iso2 "US" and from "a!b".
                                // The sid "12!34" gives group_id "12" and plan_id "34".
                                String[] val = mAdapter.getItem(position).value.substring(1).split("!", 2);
                                String[] gid = mAdapter.getItem(position).sid.split("!", 2);

                                Bundle args = new Bundle();
                                args.putString("iso2", val[0]);
                                args.putString("from", val[1]);
                                args.putString("group_id", gid[0]);
                                args.putString("plan_id", gid[1]);

                                ((TabHomeActivity) getActivity()).openNewContentFragment("myplaninfo", args);
                            }
                        } else {
                            // Same parse of value as above; only iso2 and from travel on, because
                            // there is no plan to open yet.
                            String[] val = mAdapter.getItem(position).value.substring(1).split("!", 2);

                            Bundle args = new Bundle();
                            args.putString("iso2", val[0]);
                            args.putString("from", val[1]);

                            // US and CA go through a state list first, which then opens the area
                            // list with a state_id. Every other country goes straight to the area
                            // list.
                            if (val[0].equals("US") || val[0].equals("CA")) {

                                if (getActivity() instanceof TabHomeActivity) {
                                    ((TabHomeActivity) getActivity()).openNewContentFragment("planstatelist", args);
                                } else
                                if (getActivity() instanceof UserActivity) {
                                    ((UserActivity) getActivity()).openNewContentFragment("planstatelist", args);
                                }

                            } else {
                                if (getActivity() instanceof TabHomeActivity) {
                                    ((TabHomeActivity) getActivity()).openNewContentFragment("planarealist", args);
                                } else
                                if (getActivity() instanceof UserActivity) {
                                    ((UserActivity) getActivity()).openNewContentFragment("planarealist", args);
                                }
                            }
                        }
                    }
                }
            }
        });

        return view;
    }

    public void executeServerReq() {
        // Setting getResponse to this fragment is how the reply reaches getData below.
        myNetwork = new MyNetwork("plan_country", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        try {
            JSONObject jobj = new JSONObject(result);
            // A success of 0 shows error_message as a toast; any other value is parsed as the
            // list.
            if( jobj.getInt("success") == 0){
                Log.d(TAG, jobj.getString("error_message"));
                Toast.makeText(getActivity(), jobj.getString("error_message"), Toast.LENGTH_LONG).show();
            }else {

                JSONArray jArr = jobj.getJSONArray("lists");

                // The label is "country_code country_name" joined by one space. A missing key on
                // any entry throws, leaving earlier rows in place and skipping the rest.
                for (int i=0; i < jArr.length(); i++) {
                    // value holds "-iso2!from", sid holds "group_id!plan_id"
                    mAdapter.addItem(jArr.getJSONObject(i).getString("country_code")+" "+jArr.getJSONObject(i).getString("country_name"), "-" + jArr.getJSONObject(i).getString("iso2") + "!" + jArr.getJSONObject(i).getString("from"), "more", jArr.getJSONObject(i).getString("group_id") + "!" + jArr.getJSONObject(i).getString("plan_id"));
                }

                // The empty-list toast appears only after a successful reply with zero entries,
                // not after an error.
                if (jArr.length() == 0)
                    Toast.makeText(getActivity(), R.string.no_area_list_found, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

}
