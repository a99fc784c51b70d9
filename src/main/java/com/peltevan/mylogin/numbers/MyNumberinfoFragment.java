/*
 * Shows the details of one phone number, which arrives in the fragment's arguments under "VALUE",
 * and sends changes for it to a server. When the view is built, the fragment wires its buttons and
 * rows and then sends a "mynumber_info" request. Every request in this fragment first calls
 * executeServerReq, which replaces the shared myNetwork with a new one that reports back to this
 * fragment. getData handles the replies and tells them apart by their keys: "cancel_number",
 * "callerid" or "did_update" show a toast and leave the screen, and any other successful reply is
 * treated as number info that fills the views, the switches and the tone fields. The save button
 * later reads those switches and fields, so what it sends depends on the last info reply that was
 * parsed.
 */
package com.peltevan.mylogin.numbers;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so that a MyNetwork request can hand its reply text to getData. Its
 * handlers cast getActivity() to TabHomeActivity for the device token and for navigation, so it
 * must be hosted by that activity.
 */
public class MyNumberinfoFragment extends Fragment implements GetResponse {

    /**
     * Log tag used when a reply reports failure. It holds TabHomeActivity's simple name, so these
     * log lines appear under that name.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * Root of the inflated layout. It is kept so that getData and the call forwarding row can look
     * up views after onCreateView has returned.
     */
    private View view;
    /**
     * Only executeServerReq assigns this field, so it refers to the request object built most
     * recently. The params attached by getObjectQ go to whichever instance was created last.
     */
    private MyNetwork myNetwork;
    /**
     * Lookup tables from a server code to the text shown: status letters in this map, and tone
     * keys in the two tone maps. They are filled in onCreate, before any view or reply uses them.
     */
    private LinkedHashMap<String, String> currentstatusMap;
    private LinkedHashMap<String, String> voicetoneMap;
    private LinkedHashMap<String, String> smstoneMap;
    /**
     * Tone keys sent with a save. Both start as "default" and change only when an info reply
     * carries a non-empty voicetone or smstone, so a save made before any reply sends "default"
     * for both.
     */
    private String voicetone = "default";
    private String smstone = "default";

    /**
     * Found when the view is created and set from getData's number-info branch.
     */
    private Switch receive_calls;
    /**
     * Read by the save button and by the tone rows when they build their request or bundle, so the
     * checked state at click time is what gets sent.
     */
    private Switch ringtone_calls;


    /**
     * Attaches the given Bundle as arguments. The rest of the fragment reads
     * getArguments().getString("VALUE") for every request and navigation, so callers are expected
     * to pass a Bundle holding that key.
     */
    public static MyNumberinfoFragment newInstance(Bundle data) {
        MyNumberinfoFragment fragment = new MyNumberinfoFragment();

        if(data!=null) fragment.setArguments(data);

        return fragment;
    }


    /**
     * Builds the three lookup maps from string resources. This runs in onCreate, once the fragment
     * is attached and getString can resolve resources, and before onCreateView starts the first
     * request.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The six status letters the info reply's "status" field is matched against; the status
        // dialog in getData picks its message from the same letters.
        currentstatusMap = new LinkedHashMap<String, String>();
        currentstatusMap.clear();
        currentstatusMap.put("C", getString(R.string.connected));
        currentstatusMap.put("N", getString(R.string.not_connected));
        currentstatusMap.put("D", getString(R.string.deactivated));
        currentstatusMap.put("S", getString(R.string.suspended));
        currentstatusMap.put("U", getString(R.string.usage_report));
        currentstatusMap.put("O", getString(R.string.unknown));

        // Voice tone keys and their labels. Each label is a letter prefix plus the ringtone word,
        // e.g. "cringtone" gives "C " followed by the ringtone string.
        voicetoneMap = new LinkedHashMap<String, String>();
        voicetoneMap.clear();
        voicetoneMap.put("default", getString(R.string.ringtone_default) + " " + getString(R.string.ringtone));
        voicetoneMap.put("cringtone", "C " + getString(R.string.ringtone));
        voicetoneMap.put("dringtone", "D " + getString(R.string.ringtone));
        voicetoneMap.put("d3ringtone", "D3 " + getString(R.string.ringtone));
        voicetoneMap.put("eringtone", "E " + getString(R.string.ringtone));
        voicetoneMap.put("lringtone", "L " + getString(R.string.ringtone));
        voicetoneMap.put("tringtone", "T " + getString(R.string.ringtone));

        // SMS tone keys, labelled the same way. "default" gets the default word and the ringtone
        // word joined by a space.
        smstoneMap = new LinkedHashMap<String, String>();
        smstoneMap.clear();
        smstoneMap.put("default", getString(R.string.ringtone_default) + " " + getString(R.string.ringtone));
        smstoneMap.put("bsms", "B " + getString(R.string.ringtone));
        smstoneMap.put("esms", "E " + getString(R.string.ringtone));
        smstoneMap.put("gsms", "G " + getString(R.string.ringtone));
        smstoneMap.put("lsms", "L " + getString(R.string.ringtone));
        smstoneMap.put("nsms", "N " + getString(R.string.ringtone));
        smstoneMap.put("tsms", "T " + getString(R.string.ringtone));
        smstoneMap.put("xsms", "X " + getString(R.string.ringtone));
    }

    /**
     * Inflates the layout, wires the clickable rows and then starts the info request. The
     * listeners run only on later clicks, so the request sent at the end is the first network call
     * this screen makes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_mynumber_info, container, false);
        getActivity().setTitle(getString(R.string.my_phone_number_detail));

        TextView footer_desc = (TextView) view.findViewById(R.id.footer_desc);
        SpannableString content = new SpannableString(getString(R.string.save_receive_ringtone));
        // The span runs from index 0 to the full length, so the whole footer text is bold. Flag 0
        // sets no inclusion flags.
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
        footer_desc.setText(content);

        // Found here so that the save button and the tone rows have switches even before the info
        // reply arrives. Until then the switches keep the layout's initial state.
        receive_calls = (Switch) view.findViewById(R.id.receive_calls);
        ringtone_calls = (Switch) view.findViewById(R.id.ringtone_calls);

        // Sends the current switch states and tone keys as "update_did".
        Button btn_save = (Button) view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must run before the params are attached, because it replaces myNetwork.
                // Attaching first would put the params on the previous request object.
                executeServerReq("update_did");
                JSONObject params = new JSONObject();
                try {
                    // If a put throws, the exception is printed and the request is still sent with
                    // only the keys added before it.
                    params.put("number", getArguments().getString("VALUE"));
                    // The device value comes from the host activity's getMyToken, so this cast
                    // needs a TabHomeActivity host.
                    params.put("device", ((TabHomeActivity) getActivity()).getMyToken());
                    params.put("platform", "Android");
                    // Switch states go out as the strings Y and N, the same form getData reads
                    // them back in.
                    if(receive_calls.isChecked()) {
                        params.put("receive_calls", "Y");
                    } else {
                        params.put("receive_calls", "N");
                    }
                    if(ringtone_calls.isChecked()) {
                        params.put("ringtone_calls", "Y");
                    } else {
                        params.put("ringtone_calls", "N");
                    }
                    // These are the fields last set by getData, not the text on screen, so an info
                    // reply that held "oldringtone" is sent back here as "default".
                    params.put("voicetone", voicetone);
                    params.put("smstone", smstone);
                }
                catch (Exception exception){
                    exception.printStackTrace();
                }
                // getObjectQ attaches the JSON params and execute starts the request. A reply
                // carrying "did_update" takes getData's branch that shows a toast and goes back.
                myNetwork.getObjectQ(params);
                myNetwork.execute();

            }
        });

        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends nothing; it only goes back as if the back key were pressed.
                getActivity().onBackPressed();
            }
        });

        // Asks for confirmation before sending "set_callerid" with only the number. Nothing is
        // sent if the dialog is dismissed or its negative button is pressed.
        LinearLayout set_callerid = (LinearLayout) view.findViewById(R.id.set_callerid);
        set_callerid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.remove_number_confirm));
                alertDialog.setMessage(getString(R.string.callerid_confirm));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_set_callerid),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                // A new request object is built for each confirmation, so repeated
                                // taps each send their own request.
                                executeServerReq("set_callerid");
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("number", getArguments().getString("VALUE"));
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(params);
                                myNetwork.execute();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        });
                alertDialog.show();
                // The dialog's buttons exist only once it is shown, so the grey colour on the
                // negative button has to be set after show().
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        });

        // Opens call forwarding for this number. When the voice row text starts with "To", it also
        // passes the forward target taken from that text.
        LinearLayout call_forwarding = (LinearLayout) view.findViewById(R.id.call_forwarding);
        call_forwarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                data.putString("SOURCE_NUMBER", getArguments().getString("VALUE"));
                // Uses the fragment's stored root view, because the click parameter named view is
                // the row, not the layout.
                TextView voice_support = (TextView) MyNumberinfoFragment.this.view.findViewById(R.id.voice_support);
                // The length check keeps substring(0, 2) from throwing on text shorter than two
                // characters, such as an empty view before the info reply.
                if(voice_support.getText().length() >= 2) {
                    String check = voice_support.getText().toString().substring(0, 2);
                    if (check.equals("To")) {
                        // Keeps only digits and plus signs, e.g. "To 12345" becomes "12345", so
                        // the label word and spaces are dropped.
                        data.putString("FORWARD_NUMBER", voice_support.getText().toString().replaceAll("[^0-9+]", ""));
                    }
                }
                ((TabHomeActivity) getActivity()).openNewContentFragment("callforwarding", data);
            }
        });

        // Opens the call block screen with the number passed on under the same "VALUE" key this
        // fragment receives.
        LinearLayout call_block = (LinearLayout) view.findViewById(R.id.call_block);
        call_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                data.putString("VALUE", getArguments().getString("VALUE"));
                ((TabHomeActivity) getActivity()).openNewContentFragment("callblock", data);
            }
        });

        // Removing the number needs confirmation. Only the positive button sends "cancel_number",
        // and a successful reply with that key leaves the screen in getData.
        LinearLayout cancel_did = (LinearLayout) view.findViewById(R.id.cancel_did);
        cancel_did.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(R.string.remove_number_confirm);
                alertDialog.setMessage(getString(R.string.remove_number_message));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_remove),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                executeServerReq("cancel_number");
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("number", getArguments().getString("VALUE"));
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                myNetwork.getObjectQ(params);
                                myNetwork.execute();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.keep_phone_number),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        });
                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        });

        // The info request is sent each time the view is created, and its reply fills the screen
        // in getData's last branch.
        executeServerReq("mynumber_info");
        JSONObject params = new JSONObject();
        try {
            // Uses the same number, device and platform keys as the save request, without the
            // switch and tone values.
            params.put("number", getArguments().getString("VALUE"));
            params.put("device", ((TabHomeActivity) getActivity()).getMyToken());
            params.put("platform", "Android");
        }
        catch (Exception exception){
            exception.printStackTrace();
        }
        myNetwork.getObjectQ(params);
        myNetwork.execute();

        return view;
    }

    /**
     * Creates a fresh MyNetwork for the named action and registers this fragment as its
     * getResponse receiver. It must be called before getObjectQ and execute for each request,
     * because those act on the field it sets.
     */
    public void executeServerReq(String action){
        myNetwork = new MyNetwork(action, true, getActivity());
        myNetwork.getResponse = this;
    }

    /**
     * Parses the reply text as a JSON object. If success is 0, the server's error_message is
     * shown; otherwise the first of cancel_number, callerid and did_update found picks a toast and
     * leaves the screen, and a reply with none of them fills the view. A missing or wrongly typed
     * key throws JSONException, which is printed, so views set before the failing key keep their
     * new values and later ones stay untouched.
     */
    @Override
    public Void getData(String response) {
        // A reply that comes after the screen was left has no activity to show it.
        if (!isAdded()) return null;
        try {
            // Text that is not a JSON object throws here and is only printed; nothing on screen
            // changes.
            JSONObject reader = new JSONObject(response);
            // A reply without an integer "success" key also ends in the catch at the bottom.
            if (reader.getInt("success") == 0){
                Log.d(TAG, reader.getString("error_message"));
                Toast.makeText(MyApplication.getContext(), reader.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // The keys are checked in this order, so a reply carrying several of them takes
                // only the first matching branch.
                if(reader.has("cancel_number")) {
                    Toast.makeText(MyApplication.getContext(), getString(R.string.remove_number_return), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else if(reader.has("callerid")) {
                    Toast.makeText(MyApplication.getContext(), getString(R.string.callerid_return), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else if(reader.has("did_update")) {
                    Toast.makeText(MyApplication.getContext(), getString(R.string.phone_number_update_return), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else {
                    // The info branch. From here on, each getString on a missing key stops the
                    // fill at that point.
                    TextView phone_number = (TextView) view.findViewById(R.id.phone_number);
                    phone_number.setText(reader.getString("did"));
                    phone_number.setTextIsSelectable(true);
                    TextView current_status = (TextView) view.findViewById(R.id.current_status);
                    // The status letter is turned into its label through currentstatusMap, and an
                    // info symbol is appended.
                    current_status.setText(MyObject.getValueMap(currentstatusMap, reader.getString("status")) + " \u2139\ufe0f");
                    // The listener keeps the parsed reader and reads "status" again on each click.
                    // A letter outside C, N, D, S, U and O leaves the dialog without a message,
                    // and a read failure is ignored.
                    current_status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(getString(R.string.notice));
                            try {
                                if(reader.getString("status").equals("C")) {
                                    alertDialog.setMessage(getString(R.string.connected_note));
                                } else if(reader.getString("status").equals("N")) {
                                    alertDialog.setMessage(getString(R.string.not_connected_note));
                                } else if(reader.getString("status").equals("D")) {
                                    alertDialog.setMessage(getString(R.string.disabled_note));
                                } else if(reader.getString("status").equals("S")) {
                                    alertDialog.setMessage(getString(R.string.suspended_note));
                                } else if(reader.getString("status").equals("U")) {
                                    alertDialog.setMessage(getString(R.string.check_usage_note));
                                } else if(reader.getString("status").equals("O")) {
                                    alertDialog.setMessage(getString(R.string.unknown_note));
                                }
                            }
                            catch (Exception exception){
                            }
                            // OK opens the call usage screen only when the status is "U", and
                            // dismisses the dialog in every case.
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface d, int which) {
                                            try {
                                                if(reader.getString("status").equals("U")) {
                                                    Bundle data = new Bundle();
                                                    data.putString("VALUE", getArguments().getString("VALUE"));
                                                    ((TabHomeActivity) getActivity()).openNewContentFragment("callusage", data);
                                                }
                                            }
                                            catch (Exception exception){
                                            }
                                            d.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                    TextView monthly_fee = (TextView) view.findViewById(R.id.monthly_fee);
                    // An empty fee leaves the layout's text as it is and adds no listener, so the
                    // row is not clickable.
                    if(reader.getString("fee").length()>0) {
                        // The fee is shown after a dollar sign, e.g. fee "4.99" becomes "$ 4.99",
                        // followed by a space and a symbol.
                        monthly_fee.setText("$ " + reader.getString("fee") + " " + MyObject.getEmijoByUnicode(0x2753));
                        monthly_fee.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getString(R.string.monthly_amount_notice));
                                alertDialog.setMessage(getString(R.string.monthly_amount_desc_2));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int which) {
                                                d.dismiss();
                                            }
                                        });
                                alertDialog.show();
                            }
                        });
                    }
                    TextView voice_support = (TextView) view.findViewById(R.id.voice_support);
                    // The length test picks the branch. "Yes" (3 characters) and other short
                    // values go to the else branch, while a value longer than 8 characters, such
                    // as "To 123456" (9), is checked for a leading "To". The test also makes sure
                    // substring(0, 2) has enough characters.
                    if(reader.getString("v_rate").length() > 8) {
                        String check = reader.getString("v_rate").substring(0, 2);
                        // Text starting with "To" gets the forwarding dialog, whose negative
                        // button opens the forwarding screen with the target digits.
                        if(check.equals("To")) {
                            voice_support.setText(reader.getString("v_rate") + " " + MyObject.getEmijoByUnicode(0x2753));
                            voice_support.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(R.string.call_forward_title);
                                    alertDialog.setMessage(getString(R.string.call_forward_note_1) + "\n\n" + getString(R.string.call_forward_note_2));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            });
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.set_call_forwarding),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                    Bundle data = new Bundle();
                                                    data.putString("SOURCE_NUMBER", getArguments().getString("VALUE"));
                                                    try {
                                                        // Applies the same digit and plus filter as the call
                                                        // forwarding row, here to the raw reply value
                                                        // without the appended symbol.
                                                        data.putString("FORWARD_NUMBER", reader.getString("v_rate").replaceAll("[^0-9+]", ""));
                                                    }
                                                    catch (Exception exception){
                                                    }
                                                    ((TabHomeActivity) getActivity()).openNewContentFragment("callforwarding", data);
                                                }
                                            });
                                    alertDialog.show();
                                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                                }
                            });
                        } else {
                            // A long value that does not start with "To" gets the general voice
                            // dialog instead.
                            voice_support.setText(reader.getString("v_rate") + " " + MyObject.getEmijoByUnicode(0x2753));
                            voice_support.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.voice_enabled_number_notice));
                                    alertDialog.setMessage(getString(R.string.mynumber_info_voice_desc));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                }
                            });
                        }
                    } else {
                        // Among short values, only an exact "Yes" gets a symbol and a dialog; any
                        // other value is shown bare with no listener.
                        if(reader.getString("v_rate").equals("Yes")) {
                            voice_support.setText(reader.getString("v_rate")  + " " + MyObject.getEmijoByUnicode(0x2753));
                            voice_support.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.voice_enabled_number_notice));
                                    alertDialog.setMessage(getString(R.string.mynumber_info_incoming_desc));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                }
                            });
                        } else {
                            voice_support.setText(reader.getString("v_rate"));
                        }
                    }
                    TextView sms_support = (TextView) view.findViewById(R.id.sms_support);
                    // The length check comes first, so substring(0, 4) never runs on a value
                    // shorter than four characters. A value starting with "Beta" gets the beta
                    // notice.
                    if(reader.getString("s_rate").length() >= 4 && reader.getString("s_rate").substring(0, 4).equals("Beta")) {
                        sms_support.setText(reader.getString("s_rate") + " " + MyObject.getEmijoByUnicode(0x2753));
                        sms_support.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getString(R.string.sms_enabled_number_notice));
                                alertDialog.setMessage(getString(R.string.sms_number_beta));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int which) {
                                                d.dismiss();
                                            }
                                        });
                                alertDialog.show();
                            }
                        });
                    } else {
                        // As for v_rate, only a value longer than 8 characters gets the symbol and
                        // the SMS dialog; shorter values are shown bare.
                        if(reader.getString("s_rate").length() > 8) {
                            sms_support.setText(reader.getString("s_rate") + " " + MyObject.getEmijoByUnicode(0x2753));
                            sms_support.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.sms_enabled_number_notice));
                                    alertDialog.setMessage(getString(R.string.mynumber_info_sms_desc));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                }
                            });
                        } else {
                            sms_support.setText(reader.getString("s_rate"));
                        }
                    }
                    TextView expiry_date = (TextView) view.findViewById(R.id.expiry_date);
                    // An empty due date shows the not-available text with no listener. A present
                    // one opens the extend screen on click.
                    if(reader.getString("due").length()>0) {
                        expiry_date.setText(reader.getString("due") + " " + MyObject.getEmijoByUnicode(0x25b6));
                        expiry_date.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle data = new Bundle();
                                data.putString("VALUE", getArguments().getString("VALUE"));
                                ((TabHomeActivity) getActivity()).openNewContentFragment("mynumberextend", data);
                            }
                        });
                    } else {
                        expiry_date.setText(getString(R.string.not_available));
                    }
                    TextView voice_tone = (TextView) view.findViewById(R.id.voice_tone);
                    // An empty voicetone keeps the field at its previous value, which is "default"
                    // unless an earlier reply changed it, and leaves the row without a listener.
                    if(reader.getString("voicetone").length()>0) {
                        voicetone = reader.getString("voicetone");
                        // the old ringtone is shown and saved as the default one
                        if(voicetone.equals("oldringtone")) {
                            voicetone = "default";
                        }
                        // The label comes from voicetoneMap, keyed by the field value after the
                        // old-tone adjustment.
                        voice_tone.setText(MyObject.getValueMap(voicetoneMap, voicetone) + " " + MyObject.getEmijoByUnicode(0x25b6));
                        voice_tone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The field is read at click time. "none" shows a notice instead
                                // of opening the picker.
                                if(voicetone.equals("none")) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.notice));
                                    alertDialog.setMessage(getString(R.string.voicetone_none));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                } else {
                                    // Packs the current switch states and both tone keys so the
                                    // ringtone list screen has the full settings. A failure inside
                                    // is ignored, and the screen opens with whatever keys were
                                    // added.
                                    Bundle data = new Bundle();
                                    try {
                                        data.putString("number", getArguments().getString("VALUE"));
                                        data.putString("device", ((TabHomeActivity) getActivity()).getMyToken());
                                        if (receive_calls.isChecked()) {
                                            data.putString("receive_calls", "Y");
                                        } else {
                                            data.putString("receive_calls", "N");
                                        }
                                        if (ringtone_calls.isChecked()) {
                                            data.putString("ringtone_calls", "Y");
                                        } else {
                                            data.putString("ringtone_calls", "N");
                                        }
                                        // These take the reply's own values rather than the
                                        // fields, so an "oldringtone" reply is passed on unchanged
                                        // here.
                                        data.putString("voicetone", reader.getString("voicetone"));
                                        data.putString("smstone", reader.getString("smstone"));
                                        // Tells the shared ringtone list which tone this row
                                        // edits; the SMS row sends "sms".
                                        data.putString("ringtone_type", "voice");
                                    }
                                    catch (Exception exception){
                                    }
                                    ((TabHomeActivity) getActivity()).openNewContentFragment("ringtonelist", data);
                                }
                            }
                        });
                    } else {
                        voice_tone.setText(getString(R.string.ringtone_default));
                    }
                    TextView sms_tone = (TextView) view.findViewById(R.id.sms_tone);
                    // Same handling as the voice tone, but no old value is remapped, so the raw
                    // smstone key is stored and looked up in smstoneMap.
                    if(reader.getString("smstone").length()>0) {
                        smstone = reader.getString("smstone");
                        sms_tone.setText(MyObject.getValueMap(smstoneMap, smstone) + " " + MyObject.getEmijoByUnicode(0x25b6));
                        sms_tone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // As with the voice row, the field is read at click time and
                                // "none" shows a notice instead of the picker.
                                if(smstone.equals("none")) {
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                    alertDialog.setTitle(getString(R.string.notice));
                                    alertDialog.setMessage(getString(R.string.smstone_none));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            });
                                    alertDialog.show();
                                } else {
                                    Bundle data = new Bundle();
                                    try {
                                        data.putString("number", getArguments().getString("VALUE"));
                                        data.putString("device", ((TabHomeActivity) getActivity()).getMyToken());
                                        if (receive_calls.isChecked()) {
                                            data.putString("receive_calls", "Y");
                                        } else {
                                            data.putString("receive_calls", "N");
                                        }
                                        if (ringtone_calls.isChecked()) {
                                            data.putString("ringtone_calls", "Y");
                                        } else {
                                            data.putString("ringtone_calls", "N");
                                        }
                                        data.putString("voicetone", reader.getString("voicetone"));
                                        data.putString("smstone", reader.getString("smstone"));
                                        data.putString("ringtone_type", "sms");
                                    }
                                    catch (Exception exception){
                                    }
                                    ((TabHomeActivity) getActivity()).openNewContentFragment("ringtonelist", data);
                                }
                            }
                        });
                    } else {
                        sms_tone.setText(getString(R.string.ringtone_default));
                    }
                    // The switches are set here, once an info response has been parsed this far.
                    // The save button and the tone pickers read them at click time.
                    receive_calls = (Switch) view.findViewById(R.id.receive_calls);
                    // Any value other than "Y" unchecks the switch, so "N" and unexpected values
                    // look the same.
                    if(reader.getString("receive_calls").equals("Y")) {
                        receive_calls.setChecked(true);
                    } else {
                        receive_calls.setChecked(false);
                    }
                    ringtone_calls = (Switch) view.findViewById(R.id.ringtone_calls);
                    if(reader.getString("ringtone_calls").equals("Y")) {
                        ringtone_calls.setChecked(true);
                    } else {
                        ringtone_calls.setChecked(false);
                    }
                    LinearLayout line_voicemail = (LinearLayout) view.findViewById(R.id.line_voicemail);
                    TextView voicemail_text = (TextView) view.findViewById(R.id.voicemail_text);
                    // has is checked first, so a reply without "voicemail" falls to the setup
                    // branch instead of throwing.
                    if(reader.has("voicemail") && reader.getString("voicemail").equals("yes")) {
                        voicemail_text.setText(getString(R.string.check_voice_mail));
                        line_voicemail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((TabHomeActivity) getActivity()).openNewContentFragment("voicemail", null);
                            }
                        });
                    } else {
                        voicemail_text.setText(getString(R.string.setup_voice_mail));
                        // Without voicemail, the notice opens at once while the view is being
                        // filled, not on a click, and the row gets no listener.
                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getString(R.string.voice_mail_notice));
                        alertDialog.setMessage(getString(R.string.voice_mail_enable_first));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                }
            }
        } catch (JSONException e) {
            // Parse and missing-key failures are only printed; the user sees no toast or other
            // sign.
            e.printStackTrace();
        }
        // Void admits only null, so this is the sole possible return.
        return null;
    }
}
