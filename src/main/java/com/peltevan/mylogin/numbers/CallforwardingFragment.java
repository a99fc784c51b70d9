/*
 * Edits the call-forwarding target of one source number. The source and any current target come in
 * as arguments. While the user types, a label shows the country of the typed number. The save
 * button checks the entry, confirms, and sends an "update_callforward" request with the new
 * target. The cancel button confirms and sends the same request with "none", but only when a
 * target was passed in. getData leaves the screen on success and shows the server's error
 * otherwise.
 */
package com.peltevan.mylogin.numbers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CallforwardingFragment extends Fragment implements GetResponse {

    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private MyNetwork myNetwork;
    private String source_number = "";
    /**
     * Set only from the FORWARD_NUMBER argument and never changed afterwards. The removal check
     * therefore reflects the target known when the screen opened, not what is typed in the box.
     */
    private String forward_number = "";
    private TextView display_country;
    private View view;
    private EditText forward;

    public static CallforwardingFragment newInstance(Bundle params) {
        CallforwardingFragment f = new CallforwardingFragment();
        if(params != null) f.setArguments(params);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_call_forwarding, container, false);

        getActivity().setTitle(getString(R.string.set_call_forwarding));

        TextView phone_number = (TextView) view.findViewById(R.id.phone_number);
        forward = (EditText) view.findViewById(R.id.forward_to);
        display_country = (TextView) view.findViewById(R.id.display_country);

        TextView call_forward_desc = (TextView) view.findViewById(R.id.call_forwarding_desc);
        call_forward_desc.setText(R.string.call_forward_desc);

        // getArguments() is read without a null check, so the fragment must be created with a
        // Bundle. A missing SOURCE_NUMBER leaves the source as "" rather than null.
        if(getArguments().getString("SOURCE_NUMBER") != null) {
            source_number = getArguments().getString("SOURCE_NUMBER");
        }
        phone_number.setText(source_number);

        if(getArguments().getString("FORWARD_NUMBER") != null) {
            forward_number = getArguments().getString("FORWARD_NUMBER");
            // The edit box is pre-filled only when a current target exists. It stays empty
            // otherwise.
            forward.setText(forward_number);
        }

        // The keyboard starts hidden, so it does not pop up just because the pre-filled field has
        // focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        forward.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The country lookup runs only from three characters on. Below that, the label
                // keeps whatever it last showed.
                if(forward.getText().length() >= 3) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // The label is cleared before parsing, so a NumberParseException leaves it
                        // empty instead of showing a stale country.
                        display_country.setText("");
                        // The text is taken as an international number typed without its plus
                        // sign. For example, "8210…" is parsed as "+8210…", giving country code
                        // 82. That code maps to a region code, and Locale turns the region into a
                        // display name. The empty default region means only the leading digits
                        // decide the country.
                        Phonenumber.PhoneNumber phone = phoneUtil.parse("+" + forward.getText(), "");
                        Locale locale = new Locale("", phoneUtil.getRegionCodeForCountryCode(phone.getCountryCode()));
                        display_country.setText(" (" + locale.getDisplayCountry() + ")");
                    } catch (NumberParseException e) {
                    }
                }
            }

        });

        Button forward_button = (Button) view.findViewById(R.id.btn_save);
        forward_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: an empty field, then fewer than eight characters, then
                // the same number as the source. Only input that passes all three reaches the
                // confirmation dialog.
                final String mForward = forward.getText().toString();

                if(TextUtils.isEmpty(mForward)) {
                    forward.setError(getString(R.string.error_field_required));
                } else if (forward.getText().length() < 8) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.call_forwarding_less_than_error));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else if (mForward.equals(source_number)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.call_forwarding_same_error));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.add_call_forwarding_confirmation));
                    alertDialog.setMessage(getString(R.string.add_call_forward_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.add_call_forwarding),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The focus check comes first because getWindowToken() is
                                    // called on the focused view, and there may be none.
                                    // getContext() is cast to Activity here.
                                    if(((Activity) getContext()).getWindow().getCurrentFocus() != null) {
                                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity) getContext()).getWindow().getCurrentFocus().getWindowToken(), 0);
                                    }

                                    // A new MyNetwork must exist before the query is queued.
                                    // Saving and removing both go through the same
                                    // "update_callforward" call.
                                    executeServerReq();
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("number", source_number);
                                        jo.put("forward", mForward);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    myNetwork.getObjectQ(jo);
                                    myNetwork.execute();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    // The button lookup follows show(), since AlertDialog creates its buttons only
                    // when shown.
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                }

            }
        });

        Button cancel_button = (Button) view.findViewById(R.id.btn_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button removes the forwarding. Without a target passed in at creation, it
                // shows a notice and sends nothing.
                if(TextUtils.isEmpty(forward_number)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(getString(R.string.remove_forwarding_error));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.remove_call_forwarding_confirmation));
                    alertDialog.setMessage(getString(R.string.remove_call_forward_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.remove_call_forwarding),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(((Activity) getContext()).getWindow().getCurrentFocus() != null) {
                                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity) getContext()).getWindow().getCurrentFocus().getWindowToken(), 0);
                                    }
                                    executeServerReq();
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("number", source_number);
                                        // The literal "none" in the forward field is what this
                                        // request uses to clear the forwarding.
                                        jo.put("forward", "none");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    myNetwork.getObjectQ(jo);
                                    myNetwork.execute();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                }

            }
        });


        Button backview_button = (Button) view.findViewById(R.id.btn_goback);
        backview_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen without sending anything.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Both save and removal call this, so each action builds its own MyNetwork and reports back to
     * getData.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("update_callforward", true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int success = jsonObject.getInt("success");
            // Any nonzero success pops the screen for either action. A success of 0 keeps the user
            // here with the server's error_message shown.
            if(success == 0) {
                Log.d(TAG, jsonObject.getString("error_message"));
                Toast.makeText(getActivity(), jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                getActivity().onBackPressed();
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
