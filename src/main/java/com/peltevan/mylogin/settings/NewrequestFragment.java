/*
 * Collects a phone number request (country, number type, feature, area code, quantity, price,
 * comment and a notification switch) and sends it to the server. onCreateView prefills fields from
 * the arguments "iso2", "areaName" and "areaCode" and from the host activity's sms_prefix. It also
 * wires pickers that store fixed English codes in phoneType and phoneFeature next to the localized
 * labels. The Send button validates the fields and builds a JSON object, calling executeServerReq
 * to create a MyNetwork for "number_request" before the payload is passed and executed. getData
 * reports the reply, either as a toast with the server's error or as a confirmation dialog that
 * returns through onBackAll.
 */
package com.peltevan.mylogin.settings;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NewrequestFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * Holds the country in the form "+<calling code> <name> (<ISO2>)". It is set from the
     * arguments or from sms_prefix, and Send requires it.
     */
    private String country;
    /**
     * The English code sent as phone_type ("Local", "Mobile", "National", "Toll Free" or "Any"),
     * independent of the localized label on screen; it stays null until the user picks one or a
     * prefill sets it.
     */
    private String phoneType;
    /**
     * The English code sent as phone_feature ("Voice", "SMS", "Voice & SMS" or "Any"); it stays
     * null until the user picks one or a prefill sets it.
     */
    private String phoneFeature;
    private TextView tvAreacode;
    private TextView tvQuantity;
    private TextView tvPrice;
    private EditText tvComment;
    private Switch receive_notif;
    /**
     * Replaced with a new instance on every Send press that passes validation.
     */
    private MyNetwork myNetwork;

    public NewrequestFragment(){}

    public static NewrequestFragment newInstance(Bundle bundle){
        NewrequestFragment fragment = new NewrequestFragment();
        if(bundle != null){
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_newrequest, container, false);
        getActivity().setTitle(getString(R.string.phone_number_request));

        TextView fd = view.findViewById(R.id.new_request_desc);
        fd.setText(R.string.new_request_desc);

        final TextView country_left = view.findViewById(R.id.country_left);
        final TextView phone_number_type_left = view.findViewById(R.id.phone_number_type_left);
        final TextView phone_number_feature_left = view.findViewById(R.id.phone_number_feature_left);
        final TextView quantity_needed_left = view.findViewById(R.id.quantity_needed_left);
        final TextView price_expected_left = view.findViewById(R.id.price_expected_left);
        // The asterisk marks the five fields the Send check requires; area code and comment are
        // optional.
        country_left.setText(getString(R.string.country)+" *");
        phone_number_type_left.setText(getString(R.string.phone_number_type)+" *");
        phone_number_feature_left.setText(getString(R.string.phone_number_feature)+" *");
        quantity_needed_left.setText(getString(R.string.quantity_needed)+" *");
        price_expected_left.setText(getString(R.string.price_expected)+" *");

        // Choose Country
        final TextView tvCountry = view.findViewById(R.id.country);
        // Only a non-empty two-character code is used. For "GB" the English locale gives "United
        // Kingdom" and PhoneNumberUtil gives 44, so country becomes "+44 United Kingdom (GB)".
        if(getArguments() != null && !TextUtils.isEmpty(getArguments().getString("iso2")) && getArguments().getString("iso2").length()==2){
            Locale locale = new Locale("en", getArguments().getString("iso2"));
            country = "+"+PhoneNumberUtil.getInstance().getCountryCodeForRegion(getArguments().getString("iso2"))
                    +" "+ locale.getDisplayCountry()+" ("+getArguments().getString("iso2")+")";
            tvCountry.setText(country);
        }
        // Opens the "countrycodelist" content with an empty bundle; this fragment reads a country
        // only from its own arguments and from the activity's sms_prefix.
        tvCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                ((TabHomeActivity)getActivity()).openNewContentFragment("countrycodelist", bundle);
            }
        });


        // Choose Phone Number Type
        final String[] phoneTypeArray = new String[]{
                getString(R.string.local),
                getString(R.string.mobile),
                getString(R.string.national),
                getString(R.string.toll_free),
                getString(R.string.any)
        };
        // The dialog list order must match the switch cases below, from index 0 for Local to 4 for
        // Any; reordering the array without the cases would store the wrong code.
        final TextView tvPhoneType = view.findViewById(R.id.phone_number_type);
        tvPhoneType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getContext());
                title.setText(getString(R.string.choose_phone_number_type));
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(15f);
                title.setTypeface(null, Typeface.BOLD);
                builder.setCustomTitle(title);
                // add a list
                builder.setItems(phoneTypeArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index in phoneTypeArray; the label comes from the
                        // same string resource as the list entry, while phoneType gets the fixed
                        // English code.
                        switch (which) {
                            case 0: // Local
                                tvPhoneType.setText(R.string.local);
                                phoneType = "Local";
                                break;
                            case 1: // Mobile
                                tvPhoneType.setText(R.string.mobile);
                                phoneType = "Mobile";
                                break;
                            case 2: // National
                                tvPhoneType.setText(R.string.national);
                                phoneType = "National";
                                break;
                            case 3: // Toll Free
                                tvPhoneType.setText(R.string.toll_free);
                                phoneType = "Toll Free";
                                break;
                            case 4: // Any
                                tvPhoneType.setText(R.string.any);
                                phoneType = "Any";
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        // Choose Phone Number Feature
        final String[] phoneFeatureArray = new String[]{
                getString(R.string.voice_call),
                getString(R.string.sms),
                getString(R.string.voice_sms),
                getString(R.string.any)
        };
        // As with the type picker, the order of phoneFeatureArray must match the cases, from 0 for
        // voice call to 3 for Any.
        final TextView tvPhoneFeature = view.findViewById(R.id.phone_number_feature);
        tvPhoneFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setup the alert builder
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getContext());
                title.setText(getString(R.string.choose_phone_number_feature));

                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(15f);
                title.setTypeface(null, Typeface.BOLD);
                builder.setCustomTitle(title);
                // add a list
                builder.setItems(phoneFeatureArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // VOICE CALL
                                tvPhoneFeature.setText(R.string.voice_call);
                                phoneFeature = "Voice";
                                break;
                            case 1: // SMS
                                tvPhoneFeature.setText(R.string.sms);
                                phoneFeature = "SMS";
                                break;
                            case 2: // Voice & SMS
                                tvPhoneFeature.setText(R.string.voice_sms);
                                phoneFeature = "Voice & SMS";
                                break;
                            case 3: // Any
                                tvPhoneFeature.setText(R.string.any);
                                phoneFeature = "Any";
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        // Phone Type & Phone Feature
        if(getArguments() != null && !TextUtils.isEmpty(getArguments().getString("areaName"))) {
            if(getArguments().getString("areaName").contains("SMS ") || getArguments().getString("areaName").contains("SMS)")){
                tvPhoneType.setText(getString(R.string.mobile));
                phoneType = "Mobile";
                if(getArguments().getString("areaName").contains("Voice")) {
                    tvPhoneFeature.setText(getString(R.string.voice_sms));
                    phoneFeature = "Voice & SMS";
                }else {
                    tvPhoneFeature.setText(getString(R.string.sms));
                    phoneFeature = "SMS";
                }
            }else{
                if(getArguments().getString("areaName").contains("National")){
                    tvPhoneType.setText(getString(R.string.national));
                    phoneType = "National";
                    tvPhoneFeature.setText(getString(R.string.voice_call));
                    phoneFeature = "Voice";
                }else{
                    // Both "Toll" and "Free)" must appear, and "Free)" needs the closing bracket,
                    // so a plain "Toll Free" with no bracket falls through to Local.
                    if(getArguments().getString("areaName").contains("Toll") && getArguments().getString("areaName").contains("Free)")){
                        tvPhoneType.setText(getString(R.string.toll_free));
                        phoneType = "Toll Free";
                        tvPhoneFeature.setText(getString(R.string.voice_call));
                        phoneFeature = "Voice";
                    }else{
                        tvPhoneType.setText(getString(R.string.local));
                        phoneType = "Local";
                        tvPhoneFeature.setText(getString(R.string.voice_call));
                        phoneFeature = "Voice";
                    }
                }
            }
        }

        //Area Code
        tvAreacode = view.findViewById(R.id.area_code);
        // matches needs the whole value to be digits, so "212" is copied while "212a" or "+1" is
        // left out.
        if(getArguments() != null && !TextUtils.isEmpty(getArguments().getString("areaCode")) && getArguments().getString("areaCode").matches("[0-9]+")){
            tvAreacode.setText(getArguments().getString("areaCode"));
        }

        tvQuantity = view.findViewById(R.id.quantity_needed);
        tvPrice = view.findViewById(R.id.price_expected);
        tvComment = view.findViewById(R.id.comment);
        receive_notif = view.findViewById(R.id.receive_notif);


        // Runs after the iso2 prefill, so a non-empty sms_prefix on the host activity replaces
        // both the text shown and the country field.
        if(getActivity() != null && !TextUtils.isEmpty(((TabHomeActivity)getActivity()).sms_prefix)) {
            tvCountry.setText(country = ((TabHomeActivity)getActivity()).sms_prefix);
        }

        Button btnSave = view.findViewById(R.id.btn_save);
        btnSave.setText(getString(R.string.send));
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String areaCode = tvAreacode.getText().toString();
                String qualtity = tvQuantity.getText().toString();
                String price = tvPrice.getText().toString();
                String comment = tvComment.getText().toString();
                // The checks run in order and show only the first failure: required fields first,
                // then area code length, then comment length. Quantity and price are only checked
                // for being non-empty, not for being numbers.
                if(TextUtils.isEmpty(country) || TextUtils.isEmpty(phoneType) || TextUtils.isEmpty(phoneFeature)||TextUtils.isEmpty(qualtity)||TextUtils.isEmpty(price)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.new_request_fields_required));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }else{
                    // An area code of up to 15 characters passes and 16 is refused; an empty one
                    // passes.
                    if(!TextUtils.isEmpty(areaCode) && areaCode.length() > 15){
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getString(R.string.notice));
                        alertDialog.setMessage(getString(R.string.new_rquest_area_code_error));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }else {
                        // A comment of up to 300 characters passes; a longer one is refused.
                        if(!TextUtils.isEmpty(comment) && comment.length() > 300){
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getString(R.string.notice));
                            alertDialog.setMessage(getString(R.string.new_rquest_comment_error));
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }else {
                            // Creates a fresh MyNetwork for this send, so myNetwork is set before
                            // getObjectQ and execute below.
                            executeServerReq(); // set interface
                            JSONObject mJsonObject = new JSONObject();
                            try {
                                // All three parts are cut from country, which needs both a space
                                // and " (" in it. For "+44 United Kingdom (GB)", country_code is
                                // "+44". country_mark starts one character after " (", giving
                                // "(GB)" with its brackets. country_name runs from the first space
                                // to just before the last "(", giving " United Kingdom" with a
                                // leading space.
                                String country_code = country.substring(0, country.indexOf(" "));
                                String country_mark = country.substring(country.lastIndexOf(" (")+1, country.length());
                                String country_name = country.substring(country.indexOf(" "), country.lastIndexOf("(")-1);
                                mJsonObject.put("iso2", country_mark);
                                mJsonObject.put("country_code", country_code);
                                mJsonObject.put("country_name", country_name);
                                mJsonObject.put("phone_type", phoneType);
                                mJsonObject.put("phone_feature", phoneFeature);
                                // Area code and comment may be empty strings here; quantity and
                                // price are sent as the typed text.
                                mJsonObject.put("area_code", areaCode);
                                mJsonObject.put("quantity", qualtity);
                                mJsonObject.put("price", price);
                                mJsonObject.put("memo", comment);
                                // The switch state is sent as "Y" or "N".
                                if(receive_notif.isChecked()){
                                    mJsonObject.put("notif", "Y");
                                }else{
                                    mJsonObject.put("notif", "N");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            myNetwork.getObjectQ(mJsonObject);
                            myNetwork.execute();
                        }
                    }
                }

            }
        });

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaves through the activity's back handling without sending anything.
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    /**
     * Called right before each send; it binds this fragment as the getResponse callback, so
     * getData handles the "number_request" reply.
     */
    public void executeServerReq(){
        myNetwork = new MyNetwork("number_request", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String responseValue){
        // Skips the reply once the fragment is detached, because getString and the dialog need a
        // host activity.
        if (!isAdded()) return null;

        String success_flag;
        String error_message;
        try {
            JSONObject jsonObject = new JSONObject(responseValue);
            // A success of 0 shows error_message as a long toast and keeps the form; any other
            // value shows the confirmation dialog.
            success_flag = Integer.valueOf(jsonObject.getInt("success")).toString();
            if(Integer.valueOf(success_flag)==0){
                error_message = jsonObject.getString("error_message");
                Log.d(TAG, error_message);
                Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
            }
            else{
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.notice));
                alertDialog.setMessage(getString(R.string.new_request_return));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((TabHomeActivity)getActivity()).onBackAll();
                            }
                        });
                // With cancelling turned off, neither the back key nor a touch outside closes the
                // dialog, so OK is the only way out, and it dismisses the dialog and then calls
                // onBackAll.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } catch (JSONException e) {
            // A reply without success, or with success 0 but no error_message, ends here and the
            // user sees no message.
            e.printStackTrace();
        }
        return null;
    }
}
