/*
 * Runs the number lookup screen. While the user types, it shows the region of the number; after a
 * confirmation dialog it sends a "lookup_number" request of type standard or advanced, and the
 * replies are handled in getData. A standard reply is printed at once. An advanced reply first
 * gives a lookup_id, which getData stores before starting timerRunnable; the runnable then sends a
 * "lookup_detail" request every 3 seconds. getData and the timer share lookupId and pendingCount:
 * getData raises the count, the timer stops at 10, and a final result or a timeout resets both to
 * 0.
 */
package com.peltevan.mylogin.settings;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Number lookup screen. A standard lookup is answered in one reply. An advanced lookup first
 * returns a lookup_id, then this fragment polls every 3 seconds until a reply carries a positive
 * charge or ten pending or failed replies have arrived.
 */
public class LookupFragment extends Fragment implements GetResponse {
    /**
     * The log tag is the simple name of TabHomeActivity, so these entries appear under that
     * activity's tag.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * executeServerReq replaces this before every request, so it always refers to the request
     * built last.
     */
    private MyNetwork myNetwork;

    /**
     * The country label and the length check read this text exactly as typed, while requests send
     * it stripped to digits and '+'.
     */
    EditText phoneNumber;
    TextView lookupResult;
    /**
     * Holds the region worked out from the number's country code; the confirmation dialog copies
     * its current text.
     */
    private TextView display_country;

    /**
     * Zero means no advanced lookup is being polled. A positive value is the server's lookup_id,
     * sent with every poll until a final result or the timeout sets it back to 0.
     */
    private int lookupId = 0;
    /**
     * Count of pending and failed replies for the current lookup. It drives both the progress text
     * (pendingCount * 10 percent) and the timeout at 10.
     */
    private int pendingCount = 0;

    /**
     * Built with the looper of the thread that constructs the fragment, so each tick runs on that
     * thread and can update views directly.
     */
    Handler timerHandler = new Handler();
    /**
     * Each run either stops (timeout or no lookup) or sends one lookup_detail request and
     * schedules itself again 3 seconds later. getData posts it first, when an advanced reply
     * carries a lookup_id.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // pendingCount only grows in getData, so the timeout counts replies, not ticks. Ten pending or
            // failed replies about 3 seconds apart end the wait after roughly 30 seconds.
            if (pendingCount >= 10) {
                // timeout
                timerHandler.removeCallbacks(timerRunnable);
                // Both values are cleared so the next advanced lookup starts at 0% with no id.
                pendingCount = 0;
                lookupId = 0;
                lookupResult.setText(R.string.advanced_timeout);
                return;
            } else if (lookupId == 0) {
                // no lookup pending
                timerHandler.removeCallbacks(timerRunnable);
                return;
            } else if (lookupId > 0) {
                // Each poll gets a new MyNetwork and carries the stored lookup_id and the device's
                // UTC offset.
                executeServerReq("lookup_detail");

                TimeZone tz = TimeZone.getDefault();
                Date now = new Date();
                JSONObject jObj = new JSONObject();
                try {
                    // getOffset returns milliseconds for the given instant, daylight saving
                    // included, so dividing by 1000 gives seconds. For example, UTC+5:30 is
                    // 19800000 ms and is sent as "19800".
                    jObj.put("timezone_seconds", Long.toString(tz.getOffset(now.getTime()) / 1000));
                    jObj.put("lookup_id", String.valueOf(lookupId));
                } catch (JSONException e) {
                    // A put failure is only printed; the request is still sent with whatever
                    // fields were set.
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(jObj);
                myNetwork.execute();
            }
            // This is reached only after a poll was sent, because the other branches return first;
            // the repost is what keeps the loop going.
            timerHandler.postDelayed(this, 3000);
        }
    };

    public LookupFragment() {
    }

    /**
     * Arguments are optional; a "VALUE" string in them pre-fills the number field.
     */
    public static LookupFragment newInstance(Bundle args) {
        LookupFragment fragment = new LookupFragment();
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
        final View view = inflater.inflate(R.layout.fragment_lookup, container, false);
        getActivity().setTitle(getString(R.string.number_lookup_title));

        phoneNumber = view.findViewById(R.id.phone_number);

        lookupResult = view.findViewById(R.id.lookup_result);
        // Until a result arrives, the result view shows the standard and advanced descriptions and
        // costs, separated by blank lines.
        lookupResult.setText(getString(R.string.standard_lookup_desc) + "\n\n" + getString(R.string.standard_lookup_cost_desc)
                + "\n\n" + getString(R.string.advanced_lookup_desc) + "\n\n" + getString(R.string.advanced_lookup_cost_desc));

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        display_country = view.findViewById(R.id.display_country);

        // The pre-fill sets the text before the TextWatcher is attached, so the watcher never sees
        // it; that is why the country label is worked out here with the same steps.
        if (getArguments() != null) {
            if (getArguments().getString("VALUE") != null) {
                phoneNumber.setText(getArguments().getString("VALUE"));
                if (!TextUtils.isEmpty(phoneNumber.getText()) && !phoneNumber.getText().toString().equals("+")) {
                    try {
                        // Prepending '+' lets the parser read the country code from the digits, so
                        // no default region is needed. For example, "442071234567" is parsed as
                        // "+442071234567" with country code 44.
                        Phonenumber.PhoneNumber ph = phoneUtil.parse("+" + phoneNumber.getText().toString(), "");
                        // The region code for that country code becomes a country-only Locale,
                        // whose display name is given in the device language.
                        Locale l = new Locale("", phoneUtil.getRegionCodeForCountryCode(ph.getCountryCode()));
                        // Country code 1 is shared by several regions, so it gets a fixed
                        // USA/Canada label instead of the single region code returned for it.
                        if (String.valueOf(ph.getCountryCode()).equals("1")) {
                            display_country.setText(R.string.usa_canada);
                        } else if (!TextUtils.isEmpty(l.getDisplayCountry())) {
                            display_country.setText(l.getDisplayCountry());
                        } else {
                            // Used when the locale has no display name for the region code.
                            display_country.setText(R.string.unknown);
                        }
                    } catch (NumberParseException ignored) {
                    }
                }
            }
        }

        phoneNumber.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable s) {

                // Runs after every edit. Empty text or a lone '+' leaves the label unchanged, and
                // a parse failure also keeps the previous label.
                if (!TextUtils.isEmpty(phoneNumber.getText()) && !phoneNumber.getText().toString().equals("+")) {
                    try {
                        Phonenumber.PhoneNumber ph = phoneUtil.parse("+" + phoneNumber.getText().toString(), "");
                        Locale l = new Locale("", phoneUtil.getRegionCodeForCountryCode(ph.getCountryCode()));
                        if (String.valueOf(ph.getCountryCode()).equals("1")) {
                            display_country.setText(R.string.usa_canada);
                        } else if (!TextUtils.isEmpty(l.getDisplayCountry())) {
                            display_country.setText(l.getDisplayCountry());
                        } else {
                            display_country.setText(R.string.unknown);
                        }
                    } catch (NumberParseException ignored) {
                    }
                }

            }
        });

        Button btn_standard = view.findViewById(R.id.btn_standard);
        btn_standard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length test counts characters as typed, spaces and punctuation included, so
                // "12 34 56" passes with six digits.
                if (!TextUtils.isEmpty(phoneNumber.getText()) && phoneNumber.getText().length() >= 8) {
                    // Before anything is sent, a confirmation dialog shows the number and its
                    // resolved region.
                    AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                    builder.setTitle(getString(R.string.notice));
                    builder.setMessage(getString(R.string.phone_number) + " : " + phoneNumber.getText() + "\n" + getString(R.string.phone_number_location)
                            + " : " + display_country.getText() + "\n\n" + getString(R.string.add_contact_desc_noprefix) + "\n\n" + getString(R.string.standard_lookup_confirm_body));
                    builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_please),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // The MyNetwork is created first because the next lines fill
                                    // and send the request through that field.
                                    executeServerReq("lookup_number");

                                    JSONObject jObj = new JSONObject();
                                    try {
                                        // Everything but digits and '+' is removed, so "+1 (212)
                                        // 555-0100" becomes "+12125550100".
                                        jObj.put("number", phoneNumber.getText().toString().replaceAll("[^0-9+]", ""));
                                        jObj.put("type", "standard");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    myNetwork.getObjectQ(jObj);
                                    myNetwork.execute();
                                }
                            });
                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                    // getButton returns the button only once the dialog has been shown, so the
                    // cancel colour is set after show().
                    Button b = builder.getButton(AlertDialog.BUTTON_NEGATIVE);
                    b.setTextColor(Color.GRAY);
                } else {

                    // Input that is too short gets an error dialog and nothing is sent.
                    AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                    builder.setTitle(getString(R.string.sorry));
                    builder.setMessage(getString(R.string.lookup_number_min_length_check));
                    builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();

                }
            }
        });

        Button btn_adv = view.findViewById(R.id.btn_advanced);
        btn_adv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks and dialogs are the same as for the standard button; only the
                // confirmation text and the request type differ.
                if (!TextUtils.isEmpty(phoneNumber.getText()) && phoneNumber.getText().length() >= 8) {
                    AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                    builder.setTitle(getString(R.string.notice));
                    builder.setMessage(getString(R.string.phone_number) + " : " + phoneNumber.getText() + "\n" + getString(R.string.phone_number_location)
                            + " : " + display_country.getText() + "\n\n" + getString(R.string.add_contact_desc_noprefix) + "\n\n" + getString(R.string.advanced_lookup_confirm_body));
                    builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_please),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    executeServerReq("lookup_number");

                                    JSONObject jObj = new JSONObject();
                                    try {
                                        jObj.put("number", phoneNumber.getText().toString().replaceAll("[^0-9+]", ""));
                                        // The reply to this request goes through the advanced
                                        // branch of getData, which starts polling when the reply
                                        // carries a lookup_id.
                                        jObj.put("type", "advanced");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    myNetwork.getObjectQ(jObj);
                                    myNetwork.execute();
                                }
                            });
                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                    Button b = builder.getButton(AlertDialog.BUTTON_NEGATIVE);
                    b.setTextColor(Color.GRAY);
                } else {

                    AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                    builder.setTitle(getString(R.string.sorry));
                    builder.setMessage(getString(R.string.lookup_number_min_length_check));
                    builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();

                }
            }
        });

        Button btn_saved = view.findViewById(R.id.btn_history);
        // Opens the saved lookups list through the host activity, which must be a TabHomeActivity
        // for the cast to work.
        btn_saved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("lookuplist", null);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Ends the polling once the screen is gone.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
    }

    /**
     * Creates a fresh MyNetwork for the given action and registers this fragment as its
     * getResponse, so the replies are handled in getData.
     */
    public void executeServerReq(String act) {
        myNetwork = new MyNetwork(act, true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String resultJsonStr) {
        // A reply that arrives after the screen is destroyed is dropped.
        if (getActivity() == null) return null;
        // The Void result is always null; the reply is handled entirely through side effects on
        // the views and fields.
        try {
            JSONObject jObject = new JSONObject(resultJsonStr);
            // success 0 means the server refused the request. Its error_message is shown, and a
            // failed poll counts toward the timeout like a pending one.
            if (jObject.getInt("success") == 0) {
                Log.d(TAG, jObject.getString("error_message"));
                Toast.makeText(getActivity(), jObject.getString("error_message"), Toast.LENGTH_LONG).show();
                // While lookupId is 0 nothing is counted, so a refused standard request or a
                // refused first advanced request leaves the timeout untouched.
                if (lookupId > 0) pendingCount = pendingCount + 1;
            } else {

                // A reply with no "type", or with any other value, changes nothing on screen.
                if (jObject.has("type") && jObject.getString("type").equals("standard")) {
                    // getString throws JSONException when a key is missing, so one absent field
                    // skips the whole text and control jumps to the catch below.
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
                } else if (jObject.has("type") && jObject.getString("type").equals("advanced")) {
                    // A positive charge marks the final advanced result. For example, "0.05" ends
                    // polling, while "0", "0.00" or a missing charge is treated as still pending.
                    if (jObject.has("charge") && Float.parseFloat(jObject.getString("charge")) > 0) {
                        // Polling is stopped and the state cleared before the text is built, so
                        // any tick that still runs sees lookupId 0 and stops.
                        timerHandler.removeCallbacks(timerRunnable);
                        pendingCount = 0;
                        lookupId = 0;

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
                        // lookupId 0 means this is the reply to the initial advanced request;
                        // polling starts only if that reply carries a lookup_id.
                        if (lookupId == 0) {
                            if (jObject.has("lookup_id")) {
                                lookupId = jObject.getInt("lookup_id");

                                lookupResult.setText(R.string.advanced_lookup_wait);

                                // The first poll runs 3 seconds later; after that, the runnable
                                // reposts itself.
                                timerHandler.postDelayed(timerRunnable, 3000);
                            }
                        } else {
                            // Each pending poll reply adds 10 percent to the shown progress, so
                            // the third shows "(30%)"; once the count reaches 10, the next tick
                            // times out.
                            pendingCount = pendingCount + 1;
                            lookupResult.setText(getString(R.string.advanced_loop) + " (" + String.valueOf(pendingCount * 10) + "%)");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed, or that lacks a field read above, counts toward the
            // timeout only while a poll is running.
            if (lookupId > 0) pendingCount = pendingCount + 1;
            e.printStackTrace();
        }

        return null;
    }

}
