/*
 * Add-contact form. It prefills one number from the arguments, checks the fields on Save, asks for
 * confirmation, and then sends an update_phonebook request through MyNetwork. The reply comes back
 * through getData, the GetResponse callback. The checks run in order: a last name or company is
 * required, then at least one number, then every non-empty number must be five or more characters,
 * and only the first failure is reported. The numbers are packed into a comma-separated
 * Label:number:index list. On success, the fromView argument saved in onCreateView decides which
 * TabHomeActivity fragments are flagged or refreshed and how far back to go.
 */
package com.peltevan.mylogin.contacts;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactaddFragment extends Fragment implements GetResponse {
    /**
     * The tag is taken from TabHomeActivity, so this screen's log lines appear under that
     * activity's name.
     */
    private final static String TAG = TabHomeActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    /**
     * Null unless the fromView argument was given; getData compares it with constant.equals, so
     * null just selects neither branch.
     */
    private String fromView;

    private View view;

    private EditText firstName;
    private EditText lastName;
    private EditText companyName;
    private EditText mainNumber;
    private EditText mobileNumber;
    private EditText otherNumber;


    /**
     * Accepts a null bundle; the caller's bundle is used as-is otherwise.
     */
    public static ContactaddFragment newInstance(Bundle args) {
        ContactaddFragment fragment = new ContactaddFragment();
        if (args!=null) {
            fragment.setArguments(args);
        } else {
            // onCreateView reads the arguments, so a null bundle gets an empty one.
            fragment.setArguments(new Bundle());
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
        view = inflater.inflate(R.layout.fragment_contact_add, container, false);
        getActivity().setTitle(getString(R.string.add_contact));

        firstName = (EditText) view.findViewById(R.id.first_name);
        lastName = (EditText) view.findViewById(R.id.last_name);
        companyName = (EditText) view.findViewById(R.id.company);
        mainNumber = (EditText) view.findViewById(R.id.main_number);
        mobileNumber = (EditText) view.findViewById(R.id.mobile_number);
        otherNumber = (EditText) view.findViewById(R.id.other_number);
        TextView descLabel = (TextView) view.findViewById(R.id.footer_desc);

        firstName.requestFocus();
        // The main number takes precedence; the mobile number is prefilled only when main is
        // absent or empty, so at most one field is set.
        if(getArguments().containsKey("main") && !getArguments().getString("main").isEmpty()) {
            mainNumber.setText(getArguments().getString("main"));
        } else if(getArguments().containsKey("mobile") && !getArguments().getString("mobile").isEmpty()) {
            mobileNumber.setText(getArguments().getString("mobile"));
        }
        // The no-prefix text is used only when callingcode is present and empty. A missing key or
        // a non-empty value gives the with-prefix text.
        if(getArguments().containsKey("callingcode") && getArguments().getString("callingcode").isEmpty()) {
            descLabel.setText(R.string.add_contact_desc_noprefix);
        } else {
            descLabel.setText(R.string.add_contact_desc_withprefix);
        }
        //remember which screen opened this one
        if(getArguments().containsKey("fromView")) {
            fromView = getArguments().getString("fromView");

        }
        //set button to save contact
        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copied into final locals so the confirm dialog's listener still sees the values
                // from the moment Save was pressed.
                final String first_name = firstName.getText().toString();
                final String last_name = lastName.getText().toString();
                final String company = companyName.getText().toString();
                final String main_number = mainNumber.getText().toString();
                final String mobile_number = mobileNumber.getText().toString();
                final String other_number = otherNumber.getText().toString();

                // Either a last name or a company is enough; the first name alone does not pass.
                if(last_name.isEmpty() && company.isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.add_contact_name_error));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else if(main_number.isEmpty() && mobile_number.isEmpty() && other_number.isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.add_contact_number_error));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                else if((!main_number.isEmpty() && main_number.length()<5) || (!mobile_number.isEmpty() && mobile_number.length()<5) || (!other_number.isEmpty() && other_number.length()<5)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.add_contact_number_short));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                else {
                    //confirm, then send request to server
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.add_contact_confirm));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.add_contact),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //send request
                                    String phoneList="";
                                    // Counts the numbers already added, so indexes run from 0 over
                                    // only the present numbers. Example: main empty, mobile
                                    // "5550123", other "5559876" gives
                                    // "Mobile:5550123:0,Other:5559876:1".
                                    int phoneIdx=0;
                                    if(!main_number.isEmpty()) {
                                        // Main is always the first number when present, so its
                                        // index is a literal 0.
                                        phoneList = "Main:"+main_number+":0";
                                        phoneIdx++;
                                    }
                                    if(!mobile_number.isEmpty()) {
                                        if(phoneList.isEmpty()) {
                                            phoneList = "Mobile:"+mobile_number+":"+phoneIdx;
                                        }
                                        else {
                                            phoneList += ",Mobile:"+mobile_number+":"+phoneIdx;
                                        }
                                        phoneIdx++;
                                    }
                                    if(!other_number.isEmpty()) {
                                        if(phoneList.isEmpty()) {
                                            phoneList = "Other:"+other_number+":"+phoneIdx;
                                        }
                                        else {
                                            phoneList += ",Other:"+other_number+":"+phoneIdx;
                                        }
                                    }
                                    // Creates myNetwork and registers this fragment for the reply.
                                    // It must run before getObjectQ and execute below, which use
                                    // that field; each confirmation makes a new instance.
                                    executeServerReq("update_phonebook");

                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("firstname",first_name);
                                        jo.put("lastname",last_name);
                                        jo.put("company",company);
                                        jo.put("phone_list",phoneList);
                                        // The device id is the current time in milliseconds and
                                        // the record id is always "1".
                                        jo.put("deviceid", System.currentTimeMillis());
                                        jo.put("recordid", "1");


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    myNetwork.getObjectQ(jo);
                                    myNetwork.execute();
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    // getButton is called after show because the dialog's buttons exist only once
                    // it is shown.
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

                }


            }

        });

        //button to cancel event
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel hands off to the activity's back handling, with no request sent.
                getActivity().onBackPressed();
            }

        });



        return view;
    }
    public void executeServerReq(String serverURL) {
        // Replaces any earlier instance, so only the latest request's reply reaches getData
        // through getResponse.
        myNetwork = new MyNetwork(serverURL,true,getActivity());
        myNetwork.getResponse = this;
    }
    @Override
    public Void getData(String result) {

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(result);
            // A value of 0 means failure and any other value means success. A missing key or bad
            // JSON throws and ends in the catch below.
            Integer code = jsonObj.getInt("success");
            if(code==0)
            {
                Log.d(TAG,jsonObj.getString("error_message"));
                Toast.makeText(getActivity(), jsonObj.getString("error_message"), Toast.LENGTH_LONG).show();
            }
            else
            {
                // The toast is shown on every success. The branches that follow cast the host to
                // TabHomeActivity, so for fromView values of contacts or calls this screen must be
                // hosted there.
                Toast.makeText(getActivity(), getString(R.string.add_contact_return), Toast.LENGTH_LONG).show();

                // From contacts, flags recent calls for refresh and goes back one screen. From
                // calls, refreshes recent calls now, flags contacts, and returns to the root. Any
                // other or missing fromView stays on this screen.
                if("contacts".equals(fromView))
                {
                    //mark recent calls for refresh and go back one level
                    ((TabHomeActivity)getActivity()).recentcallsFragment.is_update = true;
                    ((TabHomeActivity)getActivity()).onBackPressed();

                }
                else if("calls".equals(fromView))
                {
                    //refresh and back to root level
                    ((TabHomeActivity)getActivity()).recentcallsFragment.refreshRecentcalls();
                    ((TabHomeActivity)getActivity()).contactsFragment.is_update = true;
                    ((TabHomeActivity)getActivity()).onBackAll();

                }
            }


        } catch (JSONException e) {
            // Parse failures only print a stack trace; no message is shown and the screen stays
            // open.
            e.printStackTrace();
        }
        return null;
    }

}
