/*
 * Lets the user fill in a phonebook contact's name, company and up to two numbers, first loading
 * the stored record from the server and then sending the edits back. onCreateView starts a
 * "phonebook" request for the record named by the "VALUE" argument and wires the Save and Cancel
 * buttons. Save validates the fields, asks for confirmation and then starts an "update_phonebook"
 * request. Both replies arrive in getData, which fills the fields and the next phone position when
 * the reply holds a "list", and otherwise leaves the screen on success. Each request needs
 * executeServerReq first, because it replaces the shared myNetwork that getObjectQ and execute
 * then act on.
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
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactnumberaddFragment extends Fragment implements GetResponse {
    private MyNetwork myNetwork;
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private EditText firstName, lastName, companyName, mainNumber, mobileNumber, otherNumber;
    private String displayName;
    /**
     * Device id and record id taken from the "VALUE" argument, split at the first colon; the
     * update request reuses them.
     */
    private String [] pieces;
    /**
     * Position number for the first new phone entry, set from the loaded record's "pos"; it stays
     * 0 until that reply arrives.
     */
    private int total;

    public static ContactnumberaddFragment newInstance(Bundle args) {
        ContactnumberaddFragment fragment = new ContactnumberaddFragment();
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
        View v = inflater.inflate(R.layout.fragment_contactnumberadd,
                container, false);

        firstName = v.findViewById(R.id.first_name);
        lastName = v.findViewById(R.id.last_name);
        companyName = v.findViewById(R.id.company);
        mainNumber = v.findViewById(R.id.main_number);
        mobileNumber = v.findViewById(R.id.mobile_number);
        otherNumber = v.findViewById(R.id.other_number);

        TextView footer = v.findViewById(R.id.footer_desc);

        firstName.requestFocus();

        displayName = getArguments().getString("name");

        // Must come before the parameters are handed over, so that getObjectQ and execute below
        // act on this new "phonebook" request.
        executeServerReq("phonebook");

        JSONObject jsonParams = new JSONObject();
        try {            
            // The limit of 2 keeps any further colons in the record id, so "dev1:rec:9" gives
            // "dev1" and "rec:9".
            pieces= getArguments().getString("VALUE").split(":", 2);
            jsonParams.put("deviceid", pieces[0]);
            jsonParams.put("recordid", pieces[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jsonParams);
        myNetwork.execute();

        Button btnSave = v.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Strips the characters - + . ^ : ; ` " and comma from the name fields, so
                // "Anne-Marie" is sent as "AnneMarie"; numbers keep their text and change only
                // through convertPhone.
                final String first_name = firstName.getText().toString().replaceAll("[-+.^:;`\"\\,]","");
                final String last_name = lastName.getText().toString().replaceAll("[-+.^:;`\"\\,]","");
                final String company = companyName.getText().toString().replaceAll("[-+.^:;`\"\\,]","");
                final String main_number = mainNumber.getText().toString();
                final String mobile_number = mobileNumber.getText().toString();

                // The checks run in order and only the first failing one is shown: a last name or
                // a company is needed, then at least one number, then each filled number needs 5
                // or more characters.
                if (last_name.isEmpty() && company.isEmpty()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.add_contact_name_error));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else if (main_number.isEmpty() && mobile_number.isEmpty()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.add_contact_number_error));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else if ((!main_number.isEmpty() && main_number.length() < 5) || (!mobile_number.isEmpty() && mobile_number.length() < 5)) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.sorry));
                    alertDialog.setMessage(getString(R.string.add_contact_number_short));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.add_contact_confirm));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.add_contact), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Numbers get consecutive positions starting at total; with total 2
                            // and both fields filled the list is
                            // "Home:<main>:2,Mobile:<mobile>:3", and with only a mobile number it
                            // is "Mobile:<mobile>:2".
                            int pos = total;
                            String phonelist = "";

                            if (!main_number.isEmpty()) {
                                phonelist = "Home" + ":" + convertPhone(main_number) + ":" + pos;
                                pos = pos + 1;
                            }

                            if (!mobile_number.isEmpty()) {
                                if (phonelist.isEmpty())
                                    phonelist = "Mobile" + ":" + convertPhone(mobile_number) + ":" + pos;
                                else
                                    phonelist = phonelist + "," + "Mobile" + ":" + convertPhone(mobile_number) + ":" + pos;
                            }

                            // Replaces myNetwork, so the reply to this update also lands in
                            // getData; that reply has no "list", so on success it closes the
                            // screen.
                            executeServerReq("update_phonebook");

                            JSONObject jsonParams = new JSONObject();
                            try {                                
                                jsonParams.put("firstname", first_name);
                                jsonParams.put("lastname", last_name);
                                jsonParams.put("company", company);
                                jsonParams.put("phone_list", phonelist);
                                jsonParams.put("deviceid", pieces[0]);
                                jsonParams.put("recordid", pieces[1]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            myNetwork.getObjectQ(jsonParams);
                            myNetwork.execute();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // The dialog's buttons exist only after show(), so the colour is set
                    // afterwards.
                    Button dec_button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    dec_button.setTextColor(Color.GRAY);

                }
            }

        });

        Button btnCancel = v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves the screen without sending anything to the server.
                getActivity().onBackPressed();
            }

        });

        return v;
    }

    /**
     * Creates a fresh MyNetwork for the given action and makes this fragment its response handler;
     * callers then pass parameters through getObjectQ and start it with execute.
     */
    public void executeServerReq(String action) {
        myNetwork = new MyNetwork(action, true, getActivity());
        myNetwork.getResponse = ContactnumberaddFragment.this;
    }

    /**
     * Handles the replies to both actions: "success" 0 shows the server's "error_message" as a
     * toast, a reply with "list" fills the form and total from the stored record, and any other
     * success counts as a finished update and goes back. Malformed JSON is only printed, and the
     * method returns null in every case.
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
            } else {
                if (json.has("list")) {

                    JSONObject obj = json.getJSONObject("list");

                    firstName.setText(obj.getString("firstName"));
                    lastName.setText(obj.getString("lastName"));
                    companyName.setText(obj.getString("company"));

                    // The next free phone position, read later by the Save confirmation when
                    // numbering new entries.
                    total = obj.getInt("pos");

                } else { //add OR update success
                    getActivity().onBackPressed();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a non-empty "callingcode" argument, numbers starting with "00", "011" or "+" are
     * returned unchanged and others get the code prefixed, e.g. code "44" and "7700900" go to
     * dest_to_display as "447700900" with "44"; without a code the number goes through as typed
     * with an empty code.
     */
    private String convertPhone(String number){
        if (getArguments().containsKey("callingcode") && !getArguments().getString("callingcode").isEmpty()) {
            if (number.substring(0, 2).equals("00") || number.substring(0, 3).equals("011") || number.substring(0, 1).equals("+")) {
                return number;
            } else {
                return MyObject.dest_to_display(getArguments().getString("callingcode") + number, getArguments().getString("callingcode"));
            }
        } else {
            return MyObject.dest_to_display(number, "");
        }
    }
}
