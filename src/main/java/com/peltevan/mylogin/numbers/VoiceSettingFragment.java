/*
 * Shows and edits the voice greeting setting of one phone number, taken from the fragment
 * arguments under "VALUE". onCreateView builds the form and sends a "mynumber_getivr" request; the
 * server answer arrives in getData, which fills the fields. Saving or deleting sends a
 * "mynumber_saveivr" request, and its answer also lands in getData, which tells the cases apart by
 * the keys in the JSON. Each request first calls executeServerReq, which replaces the shared
 * myNetwork field with a new MyNetwork that reports back to this fragment. The ivrid, vendor,
 * gender and language fields hold what the server returned or the user picked, and the save and
 * delete payloads are built from them.
 */
package com.peltevan.mylogin.numbers;

import android.content.DialogInterface;
import android.graphics.Color;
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

public class VoiceSettingFragment extends Fragment implements GetResponse {

    private static final String TAG = TabHomeActivity.class.getSimpleName();
    /**
     * Replaced by every executeServerReq call, so it always refers to the request most recently
     * started.
     */
    private MyNetwork myNetwork;

    EditText tvVoiceGreeting;
    TextView tvLanguage;
    TextView tvGender;
    TextView tvStatus;
    Button saveButton;
    Button cancelButton;
    /**
     * Id of the stored setting, or 0 while none is known. A value above 0 makes the save dialog
     * say "update" rather than "add", and the value is sent when deleting.
     */
    private Integer ivrid;
    /**
     * Vendor string from the last load. It is forwarded to the language list when that list is
     * opened.
     */
    private String vendor;
    /**
     * Either "m" or "f" once chosen, or whatever the server returned; it is empty or null until
     * then, which blocks saving.
     */
    private String gender;
    /**
     * Language key, not its display name. It is sent as "language" in the save payload.
     */
    private String language;

    /**
     * Callers are expected to pass a bundle holding "VALUE", because onCreateView and the request
     * builders read that key from getArguments(). A null bundle leaves the fragment with no
     * arguments.
     */
    public static VoiceSettingFragment newInstance(Bundle bn) {
        VoiceSettingFragment fragment = new VoiceSettingFragment();
        if (bn != null) {
            fragment.setArguments(bn);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so until the load answer arrives a save counts as a new
        // setting.
        ivrid = 0;
        View view = inflater.inflate(R.layout.fragment_voice_setting, container, false);

        getActivity().setTitle(getString(R.string.voice_setting));

        tvVoiceGreeting = (EditText) view.findViewById(R.id.voice_greeting);
        TextView tmp = (TextView) view.findViewById(R.id.voice_setting_desc);
        tmp.setText(R.string.voice_setting_header);

        tmp = (TextView) view.findViewById(R.id.phone_number_left);
        tmp.setText(R.string.phone_number);
        tmp = (TextView) view.findViewById(R.id.phone_number);
        // Shows the phone number this setting belongs to; the same string is sent as "number" in
        // every request.
        tmp.setText(getArguments().getString("VALUE"));

        TextView tmp2;
        tmp2 = (TextView) view.findViewById(R.id.voice_greeting_left);
        // The asterisk marks the three fields the save handler requires to be non-empty.
        tmp2.setText(getString(R.string.voice_greeting) + " *");
        tmp2 = (TextView) view.findViewById(R.id.languge_left);
        tmp2.setText(getString(R.string.voice_language) + " *");
        tmp2 = (TextView) view.findViewById(R.id.gender_left);
        tmp2.setText(getString(R.string.voice_gender) + " *");

        tvLanguage = (TextView) view.findViewById(R.id.languge);
        // Opens the language list through the hosting TabHomeActivity. The pick comes back through
        // that activity's voice_language field, which getData reads on the next load.
        tvLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The vendor is added only when a load has already set it to a non-empty string.
                if (vendor != null && vendor.length() > 0)
                    bundle.putString("vendor", vendor);
                ((TabHomeActivity) getActivity()).openNewContentFragment("voicelanguagelist", bundle);
            }
        });

        // Index order matters: the dialog's "which" value 0 maps to "m" and 1 maps to "f" below.
        String genders[];
        genders = new String[2];
        genders[0] = getString(R.string.male);
        genders[1] = getString(R.string.female);
        tvGender = (TextView) view.findViewById(R.id.gender);
        tvStatus = (TextView) view.findViewById(R.id.status);
        tvGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView tv = new TextView(getContext());
                String titleText = getString(R.string.choose_voice_gender);
                tv.setText(titleText);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setTextSize(15);
                tv.setTypeface(null, Typeface.BOLD);
                builder.setCustomTitle(tv);
                builder.setItems(genders, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 0:
                                tvGender.setText(R.string.male);
                                gender = "m";
                                break;
                            case 1:
                                tvGender.setText(R.string.female);
                                gender = "f";
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        saveButton = (Button)view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three of greeting, language and gender must be non-empty; otherwise the else
                // branch shows the required-fields notice and nothing is sent.
                if ( ! (TextUtils.isEmpty(tvVoiceGreeting.getText().toString()) || TextUtils.isEmpty(language) || TextUtils.isEmpty(gender))) {

                    // A greeting of 301 characters is rejected with a notice, while 300 characters
                    // goes on to the confirmation dialog.
                    if (tvVoiceGreeting.getText().toString().length() > 300) {
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle(getString(R.string.notice));
                        dialog.setMessage(getString(R.string.voice_greeting_too_long));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                        dialog.setTitle(getString(R.string.notice));
                        // The wording depends on whether a stored setting was loaded (ivrid > 0)
                        // or this would be a new one.
                        if (ivrid > 0)
                            dialog.setMessage(getString(R.string.voice_setting_update_notice));
                        else
                            dialog.setMessage(getString(R.string.voice_setting_add_notice));

                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This must run before the payload is handed over, because
                                        // it creates the MyNetwork object that getObjectQ and
                                        // execute are called on.
                                        executeServerReq("mynumber_saveivr");

                                        // The save payload carries no ivrid, only number,
                                        // greeting, language key and gender.
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("number", getArguments().getString("VALUE"));
                                            jsonObject.put("greeting", tvVoiceGreeting.getText().toString());
                                            jsonObject.put("language", language);
                                            jsonObject.put("gender", gender);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The request runs and its answer arrives in getData. A
                                        // successful answer is expected to hold "insert" or
                                        // "update".
                                        myNetwork.getObjectQ(jsonObject);
                                        myNetwork.execute();
                                    }
                                });
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                        // The button exists only after show(), so the grey colour can be set only
                        // at this point.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                    }
                } else {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                    dialog.setTitle(getString(R.string.notice));
                    dialog.setMessage(getString(R.string.new_request_fields_required));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                }
            }
        });

        cancelButton = (Button)view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen the same way the back key does. When a loaded setting has
                // status "done", getData replaces this listener with a delete action.
                getActivity().onBackPressed();
            }
        });

        // The initial load, whose answer fills the form in getData. It sends only the number.
        executeServerReq("mynumber_getivr");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("number", getArguments().getString("VALUE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        myNetwork.getObjectQ(jsonObject);
        myNetwork.execute();

        return view;
    }

    /**
     * Called before each request. It creates a new MyNetwork for the given action name and points
     * its getResponse callback at this fragment, so getData receives the result.
     */
    public void executeServerReq(String actionName) {
        myNetwork = new MyNetwork(actionName, true, getActivity());
        myNetwork.getResponse = this;
    }

    /**
     * Handles every server answer, checked in a fixed order: a "success" of 0 means an error;
     * otherwise the presence of "insert" or "update", then "delete", then "ivrid" decides the
     * branch. Any missing key or malformed JSON throws a JSONException, which is printed and ends
     * handling with nothing further updated. It always returns null.
     */
    @Override
    public Void getData(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.getInt("success") == 0) {
                Log.d(TAG, json.getString("error_message"));
                // Only this error text gets a dialog offering a credit purchase; any other error
                // text is shown as a long toast.
                if (json.getString("error_message").equals("no_enough_credit")) {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                    dialog.setTitle(getString(R.string.notice));
                    dialog.setMessage(getString(R.string.no_enough_balance_setup_voice_setting));

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.buy_more_credit),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Bundle bundle = new Bundle();
                                    ((TabHomeActivity) getActivity()).openNewContentFragment("purchase", bundle);}
                            });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();}
                            });
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                } else {
                    Toast.makeText(getActivity(), json.getString("error_message"), Toast.LENGTH_LONG).show();
                }
            }
            else {
                // The answer to a save. Confirming the dialog leaves the screen.
                if (json.has("insert") || json.has("update")) {
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                    dialog.setTitle(getString(R.string.notice));
                    dialog.setMessage(getString(R.string.voice_setting_done_notif));

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().onBackPressed();
                                }
                            });
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                } else {
                    // The answer to a delete request. As with a save, confirming leaves the
                    // screen.
                    if (json.has("delete")) {
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                        dialog.setTitle(getString(R.string.notice));
                        dialog.setMessage(getString(R.string.voice_setting_remove_notif));

                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                    }
                                });
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);} else {
                        // The answer to the initial load. An ivrid above 0 means a stored setting
                        // exists; 0 or less means none exists yet.
                        if (json.has("ivrid")) {
                            if (json.getInt("ivrid") > 0) {
                                // Stored so that a later save shows the update notice and a delete
                                // can send this id.
                                ivrid = json.getInt("ivrid");

                                tvVoiceGreeting.setText(json.getString("greeting"));

                                // A language picked in the language list ("key:name") overrides the stored one
                                if (getActivity() != null && !TextUtils.isEmpty(((TabHomeActivity) getActivity()).voice_language)) {
                                    // The picked value must contain a colon. For example
                                    // "de:German" gives the label "German" and the key "de"; after
                                    // use the activity field is cleared so the pick is applied
                                    // only once.
                                    String s[] = ((TabHomeActivity) getActivity()).voice_language.split(":");
                                    tvLanguage.setText(s[1]);
                                    language = s[0];
                                    ((TabHomeActivity) getActivity()).voice_language = "";
                                } else {
                                    // The display name comes from "language" and the key sent on
                                    // save comes from "lankey".
                                    tvLanguage.setText(json.getString("language"));
                                    language = json.getString("lankey");
                                }

                                // Only "m" and "f" update the label; any other value is kept in
                                // the field but the label stays unchanged.
                                gender = json.getString("gender");
                                if (gender.equals("m")) {
                                    tvGender.setText(R.string.male);
                                } else if (gender.equals("f")) {
                                    tvGender.setText(R.string.female);
                                }

                                tvStatus.setText(json.getString("status"));
                                vendor = json.getString("vendor");

                                // Once the status is "done" the setting can no longer be edited
                                // here. Save turns into a contact prompt and cancel turns into
                                // delete.
                                if (tvStatus.getText().toString().equals("done")) {
                                    saveButton.setText(R.string.contact_us);
                                    saveButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                            dialog.setTitle(getString(R.string.notice));
                                            dialog.setMessage(getString(R.string.contact_us_update_voice_setting));
                                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", null);
                                                        }
                                                    });
                                            dialog.show();
                                        }
                                    });
                                    cancelButton.setText(R.string.delete);
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                            dialog.setTitle(getString(R.string.notice));
                                            dialog.setMessage(getString(R.string.voice_setting_remove_notice));
                                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The delete uses the same save action as a normal
                                                            // save, marked by "act" = "del" together with the
                                                            // stored ivrid.
                                                            executeServerReq("mynumber_saveivr");

                                                            JSONObject jsonObject = new JSONObject();
                                                            try {
                                                                jsonObject.put("number", getArguments().getString("VALUE"));
                                                                // Sent as a string, converted from the Integer
                                                                // field.
                                                                jsonObject.put("ivrid", ivrid.toString());
                                                                jsonObject.put("act", "del");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            myNetwork.getObjectQ(jsonObject);
                                                            myNetwork.execute();
                                                        }
                                                    });
                                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            dialog.show();
                                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);}
                                    });
                                }
                                // While the status is "removing", only the save button changes
                                // into a contact prompt; cancel still leaves the screen.
                                if (tvStatus.getText().toString().equals("removing")) {
                                    saveButton.setText(R.string.contact_us);
                                    saveButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                            dialog.setTitle(getString(R.string.contact_us));
                                            dialog.setMessage(getString(R.string.contact_us_update_voice_setting));
                                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", null);
                                                        }
                                                    });
                                            dialog.show();
                                        }
                                    });
                                }
                            } else {
                                // With no stored setting, only a pending language pick and the
                                // vendor are applied. Greeting and gender keep whatever the user
                                // has entered.
                                if (getActivity() != null && !TextUtils.isEmpty(((TabHomeActivity) getActivity()).voice_language)) {
                                    String s[] = ((TabHomeActivity) getActivity()).voice_language.split(":");
                                    tvLanguage.setText(s[1]);
                                    language = s[0];
                                    ((TabHomeActivity) getActivity()).voice_language = "";
                                }
                                // Stored so the language list opened next receives it.
                                vendor = json.getString("vendor");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
