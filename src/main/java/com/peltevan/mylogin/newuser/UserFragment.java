/*
 * Shows the signed-in user's home screen: email, description text and buttons that open content
 * screens through UserActivity.openNewContentFragment. Signed-in state comes from
 * Singleton.getGblStr, which logout resets to "Unknown"; messages and contact are refused with a
 * dialog in that state. refresh builds a MyNetwork "autologin" request carrying the stored "tdata"
 * preference. MyNetwork then calls getData with the server reply, which shows an error, relaunches
 * TabHomeActivity or updates the text and buttons. The "VALUE" argument picks the initial text the
 * same way a status reply does.
 */
package com.peltevan.mylogin.newuser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.LoginActivity;
import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so that the MyNetwork built in executeServerReq can deliver its reply to
 * getData.
 */
public class UserFragment extends Fragment implements GetResponse {
    /**
     * Replaced by executeServerReq on each request; refresh relies on it being created there
     * before getObjectQ and execute are called.
     */
    private MyNetwork myNetwork;

    private Button btn_message;
    private TextView content;

    public static UserFragment newInstance(Bundle bundle) {
        UserFragment userFragment = new UserFragment();
        // Arguments are set only for a non-null bundle, so onCreateView must handle getArguments()
        // returning null.
        if (bundle != null) {
            userFragment.setArguments(bundle);
        }

        return userFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);
        content = (TextView) rootView.findViewById(R.id.content);

        String curr_email;

        // A null global string or the "Unknown" set at logout counts as signed out, and the row
        // then shows the setup prompt instead of an email.
        if (Singleton.getInstance().getGblStr() != null && !Singleton.getInstance().getGblStr().equals("Unknown")) curr_email = Singleton.getInstance().getGblStr();
        else {
            curr_email = getString(R.string.setup_email_password);
        }
        TextView EMailText = (TextView) rootView.findViewById(R.id.email);
        EMailText.setText(curr_email);


        // Set title

        getActivity().setTitle(getString(R.string.welcome_to_peltevan));

        LinearLayout emailLayout = (LinearLayout) rootView.findViewById(R.id.email_line);
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity)getActivity()).openNewContentFragment("profile",null);
            }
        });


        final LinearLayout buycreditLayout = (LinearLayout) rootView.findViewById(R.id.buy_credit);
        buycreditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity)getActivity()).openNewContentFragment("purchase",null);
            }
        });

        final LinearLayout buynumberLayout = (LinearLayout) rootView.findViewById(R.id.buy_number);
        buynumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity)getActivity()).openNewContentFragment("countrylist",null);
            }
        });

        final LinearLayout buyplanLayout = (LinearLayout) rootView.findViewById(R.id.buy_plan);
        buyplanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity)getActivity()).openNewContentFragment("planlist",null);
            }
        });

        Button btn_refresh = (Button) rootView.findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        btn_message = (Button) rootView.findViewById(R.id.btn_messages);
        btn_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same signed-in test as the email row; a signed-out user gets a permission dialog
                // instead of the message list.
                if (Singleton.getInstance().getGblStr() != null && !Singleton.getInstance().getGblStr().equals("Unknown")) {
                    ((UserActivity)getActivity()).openNewContentFragment("messagelist",null);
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
        });

        Button btn_contact_us = (Button) rootView.findViewById(R.id.btn_contact_us);
        btn_contact_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Singleton.getInstance().getGblStr() != null && !Singleton.getInstance().getGblStr().equals("Unknown")) {
                    ((UserActivity)getActivity()).openNewContentFragment("contactus",null);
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
        });


        Button btn_logout = (Button) rootView.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout order: reset the global strings so the user reads as signed out, erase
                // the stored "tdata" with commit so the write finishes before leaving, then finish
                // this activity and open LoginActivity.
                Singleton.getInstance().setGblStr("Unknown");
                Singleton.getInstance().setRegStr("");

                SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("tdata", "");
                sharedPreferencesEditor.commit();


                getActivity().finish();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });


        Button btn_checkrate = (Button) rootView.findViewById(R.id.btn_check_rate);
        btn_checkrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity)getActivity()).openNewContentFragment("checkrate",null);
            }
        });

        Button btn_faq = (Button) rootView.findViewById(R.id.btn_faq);
        btn_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity)getActivity()).openNewContentFragment("faq",null);
            }
        });


        // Missing arguments or a missing "VALUE" fall back to the default text.
        if (getArguments() != null && getArguments().getString("VALUE")!=null) {
            // Reaches displayText only with a non-null "VALUE"; the "" default is never used here
            // because null was already excluded.
            displayText(getArguments().getString("VALUE", ""));
        } else {
            displayText("");
        }


        return rootView;
    }

    private void displayText(String tVal) {
        // Chooses the text by status: "NewMessage" also marks the support button and opens a
        // dialog whose positive button jumps to the message list, "Processing" shows the purchase
        // text, and any other value, including "", shows the default description.
        if(tVal.equals("NewMessage")) {
            content.setText(getString(R.string.user_message_desc));
            btn_message.setText(getString(R.string.support) +" " + MyObject.getEmijoByUnicode(0x1F195));

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.new_message_title));
            alertDialog.setMessage(getString(R.string.new_message_content));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.read_it_now),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((UserActivity)getActivity()).openNewContentFragment("messagelist",null);
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
            });

            alertDialog.show();

            // The negative button exists only after show(), so it is recolored afterwards.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);


        } else if(tVal.equals("Processing")) {
            content.setText(getString(R.string.user_buy_desc));
            btn_message.setText(getString(R.string.support));
        } else {
            SpannableString red = new SpannableString(getString(R.string.user_desc));
            // Both spans cover the whole string, from index 0 to its length, making the default
            // description slightly smaller and bold.
            red.setSpan(new RelativeSizeSpan(0.9f), 0, red.length(), 0); // set size
            red.setSpan(new StyleSpan(Typeface.BOLD), 0, red.length(), 0); // make bold

            content.setText(red);
            btn_message.setText(getString(R.string.support));
        }
    }

    public void refresh() {
        // Only signed-in users send the request; when signed out the refresh button and
        // UserActivity.onResume do nothing.
        if (Singleton.getInstance().getGblStr() != null && !Singleton.getInstance().getGblStr().equals("Unknown")) {

            executeServerReq("autologin");
            JSONObject reqJson = new JSONObject();
            try {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);

                // Sends the stored "tdata" value, or "" when none is saved, for example after
                // logout cleared it.
                reqJson.put("tdata", sharedPreferences.getString("tdata", ""));
            } catch (Exception e) {
                // If reading preferences or building the JSON fails, the request is still sent
                // with whatever fields were added before the failure.
                e.printStackTrace();
            }
            myNetwork.getObjectQ(reqJson);
            myNetwork.execute();            
        }
    }


    public void executeServerReq(String request_type) {
        // A fresh MyNetwork per request, tagged with the request type and this activity; assigning
        // getResponse routes the reply to this fragment's getData.
        myNetwork = new MyNetwork(request_type, true, getActivity());
        myNetwork.getResponse = this;
    }


    @Override
    public Void getData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing or non-numeric "success" field throws JSONException, which the catch below
            // logs, so the screen stays unchanged.
            Integer success = jsonObject.getInt("success");
            if (success == 0) {
                Log.d("user",jsonObject.getString("error_message"));
                Toast.makeText(MyApplication.getContext(),jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();

            } else if (success == 1){

                Intent intent = new Intent(getActivity(), TabHomeActivity.class);
                // The three extras are taken from the reply, and the current activity is finished
                // before the new one starts so the user cannot go back to it.
                intent.putExtra("com.peltevan.mylogin.EMAIL", jsonObject.getString("email"));
                intent.putExtra("com.peltevan.mylogin.USERNAME", jsonObject.getString("username"));
                intent.putExtra("com.peltevan.mylogin.PASSWORD", jsonObject.getString("password"));
                getActivity().finish();
                startActivity(intent);

            } else if(success == 2) {

                // A status of "NewMessage" here reopens the new-message dialog and marks the
                // support button, exactly as the launch argument does.
                displayText(jsonObject.getString("status"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The interface declares a Void result, so null is the only value to return.
        return null;
    }
}
