/*
 * Shows a form for sending a text message: a sender spinner, a country prefix, a national number
 * and a body, with an optional photo for some senders. onCreateView wires the views, fills the
 * number from the VALUE argument or from the prefix saved on TabHomeActivity, and sends a
 * "fromlist" request. Replies are handled in getData, the GetResponse callback that
 * executeServerReq registers; it either fills the sender spinner or reports the result of a send.
 * Choosing a sender sets charLimit and assigns actions to the cancel and right buttons, and both
 * send paths check the same fields before realSend posts a "sendsms" request. Picked photos come
 * back through handleActivityResult, where they are size-checked and scaled, and are kept only in
 * smsPhoto until realSend encodes them.
 */
package com.peltevan.mylogin.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.peltevan.mylogin.Foreground;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SMSFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SMSFragment extends Fragment implements GetResponse {
    /**
     * Replaced by executeServerReq for every request, so it always refers to the most recent
     * request; getObjectQ and execute act on whichever instance was created last.
     */
    private MyNetwork myNetwork;
    private View view;
    private Spinner from_list;
    private EditText mNumber;
    private TextView message_sms;
    private EditText mBody;
    private TextView body_title;
    private TextView display_country;
    private TextView text_prefix;
    private Button saveButton, cancelButton, rightButton;
    /**
     * Maximum body length for the selected sender. onItemSelected sets it to 160 or 918, and it is
     * 0 until the spinner first reports a selection, so until then afterTextChanged and
     * isBodyValid treat any text as over the limit.
     */
    private int charLimit;
    private ImageView smsPhoto;
    /**
     * Copy of TabHomeActivity.sms_prefix taken when the view is built, in the form "<prefix>
     * <country> (...)". While it is non-empty, getData does not overwrite the prefix, and the
     * first onItemSelected callback clears it here and on the activity.
     */
    private String prefix_settings;
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * The system re-creates fragments through this empty constructor, so any state must come from
     * the arguments set in newInstance.
     */
    public SMSFragment(){

    }

    /**
     * Arguments may carry VALUE, a number that includes its country code, and FROM, a sender to
     * preselect; onCreateView and getData read both. A null bundle leaves the fragment without
     * arguments.
     */
    public static SMSFragment newInstance(Bundle args) {
        SMSFragment fragment = new SMSFragment();

        if (args != null)
            fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_sms, container, false);

        from_list = (Spinner) view.findViewById(R.id.from_list);
        mNumber = (EditText) view.findViewById(R.id.topic);
        mBody = (EditText) view.findViewById(R.id.body);
        display_country = (TextView) view.findViewById(R.id.display_country);
        text_prefix = (TextView) view.findViewById(R.id.prefix);
        body_title = (TextView) view.findViewById(R.id.body_title);
        message_sms = (TextView) view.findViewById(R.id.message_sms);

        // Tapping the prefix opens the "countrycodelist" content through TabHomeActivity. This
        // fragment reads a chosen prefix only from the activity's sms_prefix, further down.
        text_prefix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabHomeActivity)getActivity()).openNewContentFragment("countrycodelist",null);
            }
        });
        // Keeps the soft keyboard hidden when the form first appears.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            // Recomputes the remaining-character caption on every edit. With charLimit 160 and 150
            // characters typed, 10 is formatted into char_limit_remain. At 161 characters the
            // fixed char_0_remain text is shown instead, so the count never goes negative.
            @Override
            public void afterTextChanged(Editable editable) {
                if (mBody.getText().length() > charLimit)
                    body_title.setText(getString(R.string.content) + ": " + getString(R.string.char_0_remain));
                else
                    body_title.setText(getString(R.string.content) + ": " + String.format(getString(R.string.char_limit_remain), charLimit - mBody.getText().length()) + " CHARS REMAINNING");
            }
        });

        // VALUE holds a full number with its country code but no plus sign. It is first shown raw,
        // then split into prefix and national number if libphonenumber can parse it.
        if(!TextUtils.isEmpty(getArguments().getString("VALUE"))) {
            mNumber.setText(getArguments().getString("VALUE"));

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // If parsing fails, the exception is swallowed and the number field keeps the raw
            // VALUE, with no prefix set from it.
            try {
                // Prepending "+" lets the parser read the country code from the digits themselves,
                // so no default region is given. For VALUE "15551234567" this yields country code
                // 1 and national number 5551234567.
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + getArguments().getString("VALUE"), "");
                // The region code for the country code is wrapped in a Locale only to get a
                // country name in the device language.
                Locale loc = new Locale("", phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode()));
                text_prefix.setText("+" + phoneNumber.getCountryCode());
                mNumber.setText(String.valueOf(phoneNumber.getNationalNumber()));


                // Country code 1 covers more than one region, so a shared label is used instead of
                // the single main region that the lookup returns.
                if (String.valueOf(phoneNumber.getCountryCode()).equals("1"))
                    display_country.setText(R.string.usa_canada);
                else if (!TextUtils.isEmpty(loc.getDisplayCountry()))
                    display_country.setText(loc.getDisplayCountry());
                else
                    display_country.setText(R.string.unknown);

            } catch (NumberParseException e) {

            }
        }

        // isAdded guards getString, which needs the fragment to be attached to an activity.
        if (isAdded()) {
            getActivity().setTitle(getString(R.string.sms_form));
        }

        // A prefix saved on the activity overrides anything set from VALUE. For "+44 United
        // Kingdom (GB)", the text before the first space gives "+44". The text from that space up
        // to one character before the last "(" gives " United Kingdom", including the leading
        // space.
        if(!TextUtils.isEmpty(((TabHomeActivity)getActivity()).sms_prefix)) {
            prefix_settings = ((TabHomeActivity) getActivity()).sms_prefix;
            text_prefix.setText(prefix_settings.substring(0, prefix_settings.indexOf(" ")));
            display_country.setText(prefix_settings.substring(prefix_settings.indexOf(" "), prefix_settings.lastIndexOf("(")-1));
        }

        // Requests the sender list. MyNetwork is created first so this fragment is registered
        // before execute. Null is passed here, where realSend passes its JSON parameters.
        executeServerReq("fromlist");
        myNetwork.getObjectQ(null);
        myNetwork.execute();

        // Normal send. These checks mirror the premium-send handler set up in onItemSelected,
        // except that a missing prefix also raises a dialog here.
        saveButton = (Button) view.findViewById(R.id.btn_save);
        saveButton.setText(getString(R.string.send_sms));
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reset errors.
                text_prefix.setError(null);
                mNumber.setError(null);
                mBody.setError(null);

                // Store values at the time of the send attempt.
                String  number = mNumber.getText().toString();
                String  body = mBody.getText().toString();

                boolean cancel = false;
                View focusView = null;


                // The prefix needs at least one character after the plus sign, so a lone "+"
                // (length 1) fails just like an empty field.
                if (TextUtils.isEmpty(text_prefix.getText()) || text_prefix.getText().length() <= 1) {
                    text_prefix.setError(getString(R.string.country_code_needed));
                    focusView = text_prefix;
                    cancel = true;

                    // A missing prefix is the only failure that also shows a dialog, and in that
                    // case the number and body checks are skipped.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.country_code_needed));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                } else {


                    // Checks run in a fixed order and stop at the first failure, so only one field
                    // gets an error and focus at a time.
                    if (TextUtils.isEmpty(number)) {
                        mNumber.setError(getString(R.string.error_field_required));
                        focusView = mNumber;
                        cancel = true;
                    } else if (TextUtils.isEmpty(body)) {
                        mBody.setError(getString(R.string.error_field_required));
                        focusView = mBody;
                        cancel = true;
                    } else if (!isNumberValid(number)) {
                        mNumber.setError(getString(R.string.mobile_number_between));
                        focusView = mNumber;
                        cancel = true;
                    } else if (!isBodyValid(body)) {
                        mBody.setError(getString(R.string.sms_content_is_too_long));
                        focusView = mBody;
                        cancel = true;
                    }
                }

                // focusView is set whenever cancel is true, because every branch that sets cancel
                // also assigns a view.
                if (cancel) {
                    // There was an error; don't attempt send and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // The confirmation joins the prefix directly to the national number, so "+44"
                    // and "7700900123" give "+447700900123". This is the same string realSend
                    // sends as mobilenumber.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.sms_destination_country) + ": " + display_country.getText() +
                    "\n\n" + getString(R.string.sms_destination_number) + ": " + text_prefix.getText() + mNumber.getText());

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.send_sms), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Plan "2" reaches the server only when the selected sender is the
                            // unknown entry; for other senders realSend does not add it.
                            realSend("2");
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                    // AlertDialog creates its buttons only in show(), so the colour can be set
                    // only after that call.
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                }
            }
        });

        // These two buttons start without handlers. onItemSelected sets their text and click
        // actions according to the chosen sender.
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        rightButton = (Button) view.findViewById(R.id.btn_right);
        // Holds the photo picked through handleActivityResult; its drawable is the only record of
        // the attachment.
        smsPhoto = (ImageView) view.findViewById(R.id.sms_photo);

        return view;
    }

    /**
     * Reads the form, sends a "sendsms" request and hides the action buttons until getData runs,
     * so they cannot be tapped again while the request is pending. plan is added only for the
     * unknown sender, and a photo only for senders whose label starts with "+1".
     */
    private void realSend(String plan) {
        // The keyboard can be hidden only through the window token of the focused view; with
        // nothing focused there is nothing to hide.
        if (((Activity)getContext()).getWindow().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) getContext()).getWindow().getCurrentFocus().getWindowToken(), 0);
        }

        String  number = mNumber.getText().toString();
        String  body = mBody.getText().toString();

        // A fresh MyNetwork is created before the parameters are built, replacing the one used for
        // the sender list.
        executeServerReq("sendsms");
        JSONObject params = new JSONObject();
        try {
            // The spinner label itself is sent as the sender, so for that entry the server
            // receives the localized unknown label.
            params.put("from", from_list.getSelectedItem().toString());
            // The prefix text already starts with "+", so this is the full international number.
            params.put("mobilenumber", text_prefix.getText() + number);
            params.put("smscontent", body);

            // Senders whose label starts with "+1" may carry a photo; the unknown sender carries
            // the plan instead.
            if (from_list.getSelectedItem().toString().substring(0, 2).equals("+1")) {
                if (hasImage(smsPhoto)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Bitmap bitmap = ((BitmapDrawable) smsPhoto.getDrawable()).getBitmap();
                    // The already scaled bitmap is compressed at JPEG quality 100. Base64.DEFAULT
                    // wraps its output with line breaks.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] b = bos.toByteArray();
                    String encodedImage=Base64.encodeToString(b,Base64.DEFAULT);

                    params.put("image", encodedImage);
                }
            } else if (from_list.getSelectedItem().toString().equals(getString(R.string.unknown))){
                params.put("plan", plan);
            }
        } catch (JSONException e) {
            // A failed put only prints the stack trace; the request still goes out with whatever
            // fields were added before it.
            e.printStackTrace();
        }
        // These buttons stay hidden until getData makes them visible again when the reply arrives.
        saveButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        myNetwork.getObjectQ(params);
        myNetwork.execute();
    }

    /**
     * Only the characters after the first must be digits, and the whole string must be 6 to 18
     * characters long. "5551234" passes, "12345" fails on length, and "5a51234" fails on its
     * second character.
     */
    private boolean isNumberValid(String phone) {
        if (!TextUtils.isDigitsOnly(phone.substring(1)) || phone.length()<6 || phone.length()>18)
                return false;

        return true;
    }

    /**
     * Uses the charLimit set for the current sender; a body of exactly charLimit characters is
     * accepted.
     */
    private boolean isBodyValid(String body) {

        return body.length() <= charLimit;
    }

    /**
     * Every request must go through here first. It replaces myNetwork and registers this fragment
     * as the new instance's GetResponse.
     */
    public void executeServerReq(String req) {
        myNetwork = new MyNetwork(req, true, getActivity());
        myNetwork.getResponse = this;
    }


    @Override
    public Void getData(String response) {
        try {
            // The buttons are restored before parsing, so even a malformed reply leaves the form
            // usable after realSend hid them.
            saveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);

            JSONObject jsonObject = new JSONObject(response);
            // getInt throws if success is missing, which goes to the JSONException handler after
            // the buttons are already visible again.
            Integer state = jsonObject.getInt("success");

            if (state == 0) {
                // A screen the user has left has no activity for a dialog, so the application
                // context shows a toast instead.
                if (!isAdded())
                    Toast.makeText(MyApplication.getContext(), jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();
                else{
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(jsonObject.getString("error_message"));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            } else {
                // A reply with from_list is treated as the sender list whatever its success value,
                // provided that value is not 0.
                if (jsonObject.has("from_list")) {
                    // listdata and did_list are final because the spinner listener below keeps
                    // using them after getData returns. A spinner position indexes listdata, and
                    // did_list maps a sender key to its country code without "+".
                    final ArrayList<String> listdata = new ArrayList<>();
                    final JSONObject did_list = jsonObject.getJSONObject("from_list");
                    Iterator<String> iter = did_list.keys();
                    // selected is the index of the sender named by the FROM argument. i counts
                    // every key, including ones skipped for empty values, so it stays aligned with
                    // listdata, which also gets every key.
                    int selected = 0, i=0;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // Only keys with a non-empty country code can set the prefix. When neither
                        // a saved prefix nor VALUE exists, each such key overwrites it, so the
                        // last one iterated wins until a selection changes it.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(did_list.optString(key))) {
                            if (TextUtils.isEmpty(prefix_settings) && TextUtils.isEmpty(getArguments().getString("VALUE"))) {
                                text_prefix.setText("+" + did_list.optString(key));
                                if (did_list.optString(key).equals("1"))
                                    display_country.setText(R.string.usa_canada);
                                else {
                                    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                    // The stored code string, for example "44", is parsed to the
                                    // int 44 for the region lookup.
                                    Locale loc = new Locale("", phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(did_list.optString(key))));
                                    display_country.setText(loc.getDisplayCountry());
                                }
                            }
                        }

                        // The literal key "Unknown" is shown with its localized label. realSend
                        // and onItemSelected compare against that same label.
                        if (key.equals("Unknown"))
                            listdata.add(getString(R.string.unknown));
                        else
                            listdata.add(key);


                        // FROM may be given without "+": key "+15551234567" matches FROM
                        // "15551234567", while keys without "+" must equal FROM exactly.
                        if (!TextUtils.isEmpty(getArguments().getString("FROM"))) {
                            if (key.substring(0, 1).equals("+")) {
                                if (key.equals("+" + getArguments().getString("FROM")))
                                    selected = i;
                            } else if (getArguments().getString("FROM").equals(key))
                                selected = i;
                        }

                        i++;
                    }


                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MyApplication.getContext(), android.R.layout.simple_spinner_item, listdata);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Apply the adapter to the spinner
                    from_list.setAdapter(arrayAdapter);
                    // The spinner reports a selection once the adapter is set, so this handler
                    // also runs for the first entry. That first run sets charLimit and the button
                    // actions without any user input.
                    from_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // When VALUE is given, a selection never changes the prefix. Otherwise
                            // the first selection uses up a saved prefix by clearing it here and
                            // on the activity, and later selections set the prefix from the
                            // sender's code.
                            if (TextUtils.isEmpty(getArguments().getString("VALUE"))) {
                                if (!TextUtils.isEmpty(prefix_settings)) {
                                    prefix_settings = "";
                                    ((TabHomeActivity) getActivity()).sms_prefix = "";
                                } else if (!TextUtils.isEmpty(did_list.optString(listdata.get(position)))) {
                                    // A sender with code "1" shows the shared label; any other
                                    // code shows the device-language name of its main region.
                                    text_prefix.setText("+" + did_list.optString(listdata.get(position)));
                                    if (did_list.optString(listdata.get(position)).equals("1"))
                                        display_country.setText(R.string.usa_canada);
                                    else {
                                        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                        Locale loc = new Locale("", phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(did_list.optString(listdata.get(position)))));
                                        display_country.setText(loc.getDisplayCountry());
                                    }
                                }
                            }

                            // Hides the keyboard after a choice, using the focused view's token in
                            // the same way as realSend.
                            if (((Activity) getContext()).getWindow().getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(((Activity) getContext()).getWindow().getCurrentFocus().getWindowToken(), 0);
                            }

                            // A photo picked for the last sender is dropped, so realSend does
                            // not attach a photo the user no longer sees.
                            smsPhoto.setImageDrawable(null);
                            smsPhoto.setVisibility(View.INVISIBLE);
                            message_sms.setVisibility(View.VISIBLE);

                            // The unknown sender allows 160 characters and turns the two spare
                            // buttons into "buy number" and "premium send".
                            if(listdata.get(position).equals(getString(R.string.unknown))) {
                                charLimit = 160;
                                body_title.setText(getString(R.string.content_max_160) + " " + MyObject.getEmijoByUnicode(0x2753));
                                message_sms.setText(" " + getString(R.string.sms_send_unknown_desc_1) + "\n\n" + getString(R.string.sms_send_unknown_desc_2));

                                body_title.clearFocus();
                                message_sms.clearFocus();
                                body_title.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle(getString(R.string.notice));
                                        alertDialog.setMessage(getString(R.string.sms_desc_160));
                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                        alertDialog.show();
                                    }
                                });

                                // Buy number opens the "countrylist" content, the same screen the
                                // right button opens for senders without "+1".
                                cancelButton.setText(getString(R.string.buy_number));
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ((TabHomeActivity)getActivity()).openNewContentFragment("countrylist",null);
                                    }
                                });
                                // Premium send repeats the save button's checks in the same order.
                                // A missing prefix only marks the field, with no dialog, and a
                                // confirmed send passes plan "3".
                                rightButton.setText(getString(R.string.premium_send));
                                rightButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Reset errors.
                                        mNumber.setError(null);
                                        mBody.setError(null);

                                        // Store values at the time of the send attempt.
                                        String  number = mNumber.getText().toString();
                                        String  body = mBody.getText().toString();

                                        boolean cancel = false;
                                        View focusView = null;


                                        if (TextUtils.isEmpty(text_prefix.getText()) || text_prefix.getText().length() <= 1) {
                                            text_prefix.setError(getString(R.string.country_code_needed));
                                            focusView = text_prefix;
                                            cancel = true;
                                        } else {


                                            if (TextUtils.isEmpty(number)) {
                                                mNumber.setError(getString(R.string.error_field_required));
                                                focusView = mNumber;
                                                cancel = true;
                                            } else if (TextUtils.isEmpty(body)) {
                                                mBody.setError(getString(R.string.error_field_required));
                                                focusView = mBody;
                                                cancel = true;
                                            } else if (!isNumberValid(number)) {
                                                mNumber.setError(getString(R.string.mobile_number_between));
                                                focusView = mNumber;
                                                cancel = true;
                                            } else if (!isBodyValid(body)) {
                                                mBody.setError(getString(R.string.sms_content_is_too_long));
                                                focusView = mBody;
                                                cancel = true;
                                            }
                                        }

                                        if (cancel) {
                                            // There was an error; don't attempt send and focus the first
                                            // form field with an error.
                                            focusView.requestFocus();
                                        } else {
                                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                            alertDialog.setTitle(getString(R.string.notice));
                                            alertDialog.setMessage(getString(R.string.premium_send_confirm_message));

                                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.premium_send), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    realSend("3");
                                                }
                                            });
                                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            alertDialog.show();
                                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                                        }
                                    }
                                });
                            } else {
                                // 918 applies to every sender other than the unknown entry,
                                // whatever its prefix.
                                charLimit = 918;
                                body_title.setText(getString(R.string.content_max_918) + " " + MyObject.getEmijoByUnicode(0x2753));
                                message_sms.setText(" " + getString(R.string.sms_send_number_desc_1) + "\n\n" + getString(R.string.sms_send_number_desc_2));
                                body_title.clearFocus();
                                message_sms.clearFocus();
                                body_title.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                        alertDialog.setTitle(getString(R.string.notice));
                                        alertDialog.setMessage(getString(R.string.sms_desc_918));
                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                        alertDialog.show();
                                    }
                                });

                                // The length check keeps substring(0, 2) from throwing on a
                                // one-character label. "+1" senders get a photo button, and all
                                // others get a buy-number button.
                                if (listdata.get(position).length() > 1 && listdata.get(position).substring(0, 2).equals("+1")) {
                                    cancelButton.setText(getString(R.string.cancel));
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            getActivity().onBackPressed();
                                        }
                                    });

                                    rightButton.setText(R.string.add_photo);
                                    rightButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // When the permission is already held, the picker
                                            // opens at once. Otherwise onRequestPermissionsResult
                                            // opens it after the grant, using the same 12001
                                            // request code.
                                            if (mayRequestStorage(12001)) {
                                                Intent intent = new Intent();
                                                intent.setType("image/*");
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                // The picker is started on the activity, so its
                                                // result goes to the activity's onActivityResult
                                                // rather than to this fragment's.
                                                getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), 12001);
                                            }
                                        }
                                    });
                                } else {
                                    cancelButton.setText(getString(R.string.cancel));
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            getActivity().onBackPressed();
                                        }
                                    });
                                    rightButton.setText(getString(R.string.buy_number));
                                    rightButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ((TabHomeActivity)getActivity()).openNewContentFragment("countrylist",null);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // Position 0 is selected by default, so setSelection is needed only for a
                    // later match.
                    if (!TextUtils.isEmpty(getArguments().getString("FROM")) && selected > 0)
                        from_list.setSelection(selected);
                } else if (state == 1) {
                    // Success shows both a toast and a dialog; the form is cleared only when OK is
                    // tapped.
                    Toast.makeText(getActivity(), getString(R.string.sms_sent_successfully), Toast.LENGTH_LONG).show();

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.sms_sent_successfully));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mNumber.setText("");
                            mBody.setText("");

                            // Clears the photo so the next send does not attach it again, and
                            // brings back the description text it covered.
                            if (hasImage(smsPhoto)) {
                                smsPhoto.setImageDrawable(null);
                                smsPhoto.setVisibility(View.INVISIBLE);
                                message_sms.setVisibility(View.VISIBLE);
                            }

                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                } else if (state == 2) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    // The state 2 reply reads its text from "message" rather than "error_message";
                    // the positive button opens the "purchase" content.
                    alertDialog.setMessage(jsonObject.getString("message"));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_more_credit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((TabHomeActivity)getActivity()).openNewContentFragment("purchase",null);
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the picker may open right now. Below Android M, permissions are
     * granted at install, and an already held permission needs no prompt. In every other case a
     * request is started and false is returned.
     */
    private boolean mayRequestStorage(final Integer requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        Foreground.get().tabHomeActivity.setNoStopSIP(true);
        // When the system says an explanation is due, the request waits until the user taps OK on
        // a snackbar that stays until dismissed. Otherwise the system prompt is shown directly.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(view, getString(R.string.read_photo_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Opens the picker only for request 12001 with its single permission granted; a denial or
        // any other code does nothing.
        if (requestCode == 12001 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select File"), requestCode);
        }
    }

    /**
     * Handles the picker's result. It measures the chosen file, refuses it at 8 MiB or more, and
     * otherwise decodes, scales and shows it in smsPhoto, where realSend looks for it. Any failure
     * while decoding is swallowed and leaves the previous photo in place.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                // Stays 0 when the URI scheme is neither content nor file, or when measuring
                // fails, so such picks always pass the size check.
                long length = 0;
                Uri selectedimg = data.getData();
                String scheme = selectedimg.getScheme();
                System.out.println("Scheme type " + scheme);
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    try {
                        InputStream fileInputStream = getActivity().getApplicationContext().getContentResolver().openInputStream(selectedimg);
                        // Content URIs have no file path to stat, so the size comes from reading
                        // the whole stream.
                        length = MyObject.countBytes(fileInputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    String path = selectedimg.getPath();
                    try {
                        File file = new File(path);
                        length = file.length();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 8388608 bytes is 8 × 1024 × 1024, so a file of exactly 8 MiB is already refused.
                if (length >= 8388608) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.document_fail));
                    alertDialog.setMessage(getString(R.string.image_too_big));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                } else {
                    // The full-size image is decoded first; the 600 limit applies only to what is
                    // shown and later sent.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getApplicationContext().getContentResolver(), selectedimg);
                    // Scaled so that its longer side is 600 pixels before it goes into smsPhoto,
                    // which bounds the size of the JPEG that realSend encodes.
                    bitmap = getResizedBitmap(bitmap, 600);

                    message_sms.setVisibility(View.INVISIBLE);
                    smsPhoto.setVisibility(View.VISIBLE);
                    smsPhoto.setImageBitmap(bitmap);

                    Toast.makeText(getActivity(), getString(R.string.add_photo_done), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True when the view shows any drawable, except a BitmapDrawable whose bitmap is null; a null
     * drawable gives false.
     */
    private boolean hasImage(@NonNull ImageView view) {
        Drawable drawable = view.getDrawable();
        boolean hasImage = (drawable != null);

        if (hasImage && (drawable instanceof BitmapDrawable)) {
            hasImage = ((BitmapDrawable)drawable).getBitmap() != null;
        }

        return hasImage;
    }

    /**
     * Scales so that the longer side equals newSize while keeping the aspect ratio; smaller images
     * are enlarged, not only reduced.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        int newWidth;
        int newHeight;
        // With newSize 600: 1200x800 gives ratio 1.5 and becomes 600x400. 800x1200 gives ratio
        // about 0.667, so newHeight is 600 and newWidth is (int)(600 × 0.6667) = 400. A square
        // image takes the else branch and becomes 600x600.
        float ratio = ((float) width) / height;
        if (ratio > 1) {
            newWidth = newSize;
            // The cast truncates, so 1000x333 gives ratio about 3.003 and a height of 199 rather
            // than 199.8.
            newHeight = (int) (newSize / ratio);
        } else {
            newHeight = newSize;
            newWidth = (int) (newSize * ratio);
        }

        // createScaledBitmap returns a new bitmap, and the original is not recycled here.
        bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

        return bm;
    }
}
