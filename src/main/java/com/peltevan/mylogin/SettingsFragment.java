/*
 * Builds the account settings screen and keeps it in step with the server's profile data.
 * onCreateView shows the account e-mail, fills the shared lookup maps in MyObject, and wires
 * buttons that open other screens through TabHomeActivity.openNewContentFragment, each with a
 * Bundle carrying that e-mail. refreshSettings sends a "profile" request through a fresh MyNetwork
 * whose GetResponse callback is this fragment. getData then parses the JSON reply, fills the
 * balance, number, plan, language, rate plan, voice prompt and auto prefix rows, rebinds their
 * click handlers, and may raise message, upgrade or rating prompts. The maps are filled before the
 * first refresh because getData looks its labels up in them.
 */
package com.peltevan.mylogin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetResponse so the MyNetwork request built in executeServerReq can hand its reply
 * text back to getData.
 */
public class SettingsFragment extends Fragment implements GetResponse {

    /**
     * The arguments are attached only when the bundle is non-null, but onCreateView reads
     * getArguments().getString("EMAIL") without a check. Callers must therefore pass a bundle that
     * contains EMAIL, or view creation throws a NullPointerException.
     */
    public static SettingsFragment newInstance(Bundle bundle) {
        SettingsFragment pageFragment = new SettingsFragment();
        if(bundle!=null){
            pageFragment.setArguments(bundle);
        }
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    private static final String TAG = "SettingsFragment";
    /**
     * A new instance replaces this one on every refreshSettings call, so each request has its own
     * MyNetwork object.
     */
    private MyNetwork myNetwork;
    private SettingsAdapter mAdapter;
    /**
     * Set only in onAttach when the host is a TabHomeActivity. getData does no UI work while it is
     * null.
     */
    private TabHomeActivity mActivity;
    private Button btn_message, btn_voicemail;
    private View view;
    private Bundle bundle;
    private String autoPrefixValue;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Set back to false at the start of every refreshSettings call.
     */
    public Boolean is_update=false;
    /**
     * Number of entries in the latest reply's full_did array whose name is all digits. It decides
     * which voicemail click handler getData installs.
     */
    private Integer did_count=0;
    /**
     * Code from the latest reply's new_message field. In getData, 1 or 2 marks support messages, 2
     * also prompts to read them, 3 prompts an upgrade, 4 prompts a rating, and 0 or less resets
     * the settings tab label.
     */
    private Integer new_message=0;


    /**
     * Android needs a public no-argument constructor to recreate a fragment, so no arguments are
     * set here. Use newInstance instead.
     */
    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field because getData looks its rows up again when a
        // reply arrives.
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView email_box = (TextView)view.findViewById(R.id.email);
        email_box.setText(getArguments().getString("EMAIL"));

        // This Bundle is the one object handed to every screen opened from here. The language,
        // rate plan, voice prompt and auto prefix rows hand a copy of it with "VALUE" added.
        bundle = new Bundle();
        bundle.putString("EMAIL", getArguments().getString("EMAIL"));


        LinearLayout email_link = (LinearLayout)view.findViewById(R.id.line_email);

        // Opens the profile screen with the shared e-mail bundle. The change-e-mail choice in the
        // logout dialog goes to the same screen.
        email_link.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("profile", bundle);
            }
        });


        // All three maps are cleared and refilled each time the view is created. The rate plan and
        // voice prompt labels come from getString, so they follow the current locale. The language
        // names are fixed native spellings keyed by language code.
        MyObject.languageMap.clear();
        MyObject.languageMap.put("en", "English");
        MyObject.languageMap.put("es", "Español");
        MyObject.languageMap.put("zh", "简体中文");
        MyObject.languageMap.put("zh-Hant", "繁體中文");
        MyObject.languageMap.put("fr", "Français");
        MyObject.languageMap.put("ar", "العربية");
        MyObject.languageMap.put("ru", "Pусский");
        MyObject.languageMap.put("de", "Deutsch");
        MyObject.languageMap.put("ja", "日本語");
        MyObject.languageMap.put("pt", "Português");
        MyObject.languageMap.put("hi", "हिन्दी भाषा");
        MyObject.languageMap.put("in", "Bahasa Indonesia");
        MyObject.languageMap.put("ms", "Bahasa Melayu");
        MyObject.languageMap.put("ko", "한국어");
        MyObject.languageMap.put("it", "Italiano");
        MyObject.languageMap.put("tr", "Türkçe");
        MyObject.languageMap.put("th", "ภาษาไทย");
        MyObject.languageMap.put("vi", "Tiếng Việt");
        MyObject.languageMap.put("nl", "Nederlands");
        MyObject.languageMap.put("el", "Ελληνικά");
        MyObject.languageMap.put("pl", "Polskie");
        MyObject.languageMap.put("ro", "Română");
        MyObject.languageMap.put("sv", "Svenska");
        MyObject.languageMap.put("uk", "Українська");

        // Keys are the tariff ids sent as "tariff" in the reply. getData treats a lookup result of
        // "N/A" as a special plan.
        MyObject.rateplanMap.clear();
        MyObject.rateplanMap.put("1", getString(R.string.standard_plan));
        MyObject.rateplanMap.put("2", getString(R.string.premium_plan));
        MyObject.rateplanMap.put("3", getString(R.string.gold_plan));

        // Keys match the reply's "context" field. getData shows the mapped label in the voice
        // prompt row.
        MyObject.voicepromptMap.clear();
        MyObject.voicepromptMap.put("a2billing-noprompt", getString(R.string.no_voice_prompt));
        MyObject.voicepromptMap.put("en", getString(R.string.yes_in_english));
        MyObject.voicepromptMap.put("es", getString(R.string.yes_in_spanish));
        MyObject.voicepromptMap.put("zh", getString(R.string.yes_in_chinese));
        MyObject.voicepromptMap.put("fr", getString(R.string.yes_in_french));
        MyObject.voicepromptMap.put("ru", getString(R.string.yes_in_russian));
        MyObject.voicepromptMap.put("br", getString(R.string.yes_in_brazil));
        MyObject.voicepromptMap.put("de", getString(R.string.yes_in_german));
        MyObject.voicepromptMap.put("a2billing-disable", getString(R.string.deactivate));


        // Kept in a field because getData appends a marker to this button's text when new_message
        // is 1 or 2.
        btn_message = (Button)view.findViewById(R.id.btn_messages);


        btn_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("messagelist", bundle);
            }

        });

        // This handler opens the contact screen directly. getData replaces it with a reminder
        // dialog when new_message is 1 or 2.
        Button btn = (Button)view.findViewById(R.id.btn_contact_us);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", bundle);
            }
        });

        // Logout asks for confirmation first. Both dialog variants end in the same sign-out
        // sequence, and that sequence runs only when no call is active.
        btn = (Button)view.findViewById(R.id.btn_logout);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The length check guards the ten-character substring. For example, a
                // seven-character address skips substring entirely and gets the plain two-button
                // dialog instead of a StringIndexOutOfBoundsException.
                String email = getArguments().getString("EMAIL");

                // Anonymous accounts get the option to set a real e-mail before logging out
                if (email.length() >= 10 && email.substring(email.length()-10).equals("vx.example")){
                    // Three-button dialog: neutral keeps the session, negative opens the profile
                    // screen to change the address, and positive runs the sign-out sequence.
                    AlertDialog builder = new AlertDialog.Builder(getActivity()) .create();
                    builder.setTitle(getString(R.string.logout_confirm));
                    builder.setMessage(getString(R.string.logout_anonymous_desc));

                    builder.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.keep_using), new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }

                    });

                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.change_email), new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialog, int which) {
                            ((TabHomeActivity) getActivity()).openNewContentFragment("profile", bundle);
                        }

                    });

                    builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_logout), new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialog, int which) {

                            // While KeypadFragment.currentCall is set, logout only shows a warning
                            // toast. The dialog still closes, because AlertDialog buttons dismiss
                            // it by default.
                            if (KeypadFragment.currentCall!=null) {
                                Toast. makeText(getActivity(), getString(R.string.logout_warning), Toast.LENGTH_LONG).show();
                            }

                            else{

                            // Setting the global string to "Unknown" also makes onCreateView skip
                            // the automatic profile fetch, since it refreshes only when the value
                            // differs from "Unknown".
                            Singleton.getInstance().setGblStr("Unknown");
                            Singleton.getInstance().setRegStr("");


                            // Empties the "tdata" entry in the keys preferences. commit writes
                            // synchronously, so the value is stored before the activity is
                            // finished.
                            SharedPreferences preferences = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("tdata", "");
                            editor.commit();
                            ((TabHomeActivity) getActivity()).keypadFragment.stopSIP();
                            // finish does not destroy the activity immediately, so getActivity
                            // still supplies a context for the LoginActivity intent that follows.
                            getActivity().finish();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            startActivity(i);
                            }
                        }

                    });

                    // getButton returns the buttons only after show, so recoloring the negative
                    // and neutral buttons has to come after it.
                    builder.show();
                    builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                    builder.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.GRAY);
                }

                else{
                    // Two-button variant for other addresses: negative keeps the session and
                    // positive signs out.
                    AlertDialog builder = new AlertDialog.Builder(getActivity()) .create();
                    builder.setTitle(getString(R.string.logout_confirm));
                    builder.setMessage(getString(R.string.logout_desc));

                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.keep_using), new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }

                    });

                    builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_logout), new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialog, int which) {

                            // Same active-call guard as the anonymous branch: only a toast is
                            // shown while a call is in progress.
                            if (KeypadFragment.currentCall!=null) {
                                Toast. makeText(getActivity(), getString(R.string.logout_warning), Toast.LENGTH_LONG).show();
                            }

                            else{
                                // Same sign-out sequence as the anonymous branch. A change to one
                                // should be mirrored in the other so both paths leave the same
                                // stored state.
                                Singleton.getInstance().setGblStr("Unknown");
                                Singleton.getInstance().setRegStr("");


                                SharedPreferences preferences = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("tdata", "");
                                editor.commit();
                                ((TabHomeActivity) getActivity()).keypadFragment.stopSIP();
                                getActivity().finish();
                                Intent i = new Intent(getActivity(), LoginActivity.class);

                                startActivity(i);
                            }
                        }

                    });

                    // Only the negative button is recolored here, because this dialog has no
                    // neutral button.
                    builder.show();
                    builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                }





            }
        });

        // Opens the country list, the same screen the phone-number row opens when the reply lists
        // no numbers.
        btn = (Button)view.findViewById(R.id.btn_buy_number);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("countrylist", bundle);
            }
        });

        // The remaining buttons each open one fixed screen with the shared e-mail bundle and never
        // depend on the server reply.
        btn = (Button)view.findViewById(R.id.btn_transactions);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("translist", bundle);
            }
        });

        btn = (Button)view.findViewById(R.id.btn_notification);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("notification", bundle);
            }
        });

        btn = (Button)view.findViewById(R.id.btn_sms);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TabHomeActivity) getActivity()).openNewContentFragment("sms", bundle);
            }
        });

        // Opens the advanced screen with the same shared bundle as the other buttons.
        btn = (Button)view.findViewById(R.id.btn_advanced);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    ((TabHomeActivity) getActivity()).openNewContentFragment("advanced", bundle);
            }
        });


        // No listener is attached here. Taps on the voicemail button do nothing until getData
        // installs one from a successful reply.
        btn_voicemail = (Button)view.findViewById(R.id.btn_voicemail);

        // The automatic fetch is skipped while the global string is "Unknown", the value logout
        // writes. A swipe still calls refreshSettings regardless of that value.
        if(!Singleton.getInstance().getGblStr().equals("Unknown")) refreshSettings();

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // A swipe repeats the profile request. getData calls setRefreshing(false) first, so the
        // spinner stops on any reply that reaches getData, including an error reply.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSettings();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return view;
    }

    /**
     * Caches the host as TabHomeActivity so reply handlers can reach its tabLayout and
     * openNewContentFragment. Any other host leaves mActivity null.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof TabHomeActivity){
            mActivity=(TabHomeActivity) context;
        }
    }

    /**
     * Order matters: executeServerReq must create myNetwork before getObjectQ and execute are
     * called on it. If building the body throws, the fields put before the failure are kept and
     * the rest are left out. For example, device may be set while version is missing, and the
     * request is still sent.
     */
    public void refreshSettings(){
        is_update=false;
        executeServerReq("profile");
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("device", ((TabHomeActivity) getActivity()).getMyToken());
            jsonObject.put("version", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (Exception e){}
        myNetwork.getObjectQ(jsonObject);
        myNetwork.execute();
    }

    /**
     * Returns true when the package manager finds the named package. A NameNotFoundException
     * becomes false, and other exceptions are not caught.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Each call builds a fresh MyNetwork with this fragment as its callback and stores it in
     * myNetwork. getActivity must be non-null when it runs.
     */
    public void executeServerReq(String service){

            myNetwork = new MyNetwork(service, true, getActivity());
            myNetwork.getResponse = this;

    }

    /**
     * setRefreshing(false) runs first so the spinner stops even when the reply reports failure. A
     * JSONException ends processing at the field that failed, leaving earlier rows updated and
     * later ones unchanged.
     */
    @Override
    public Void getData(String returnMsg){

            try {
                swipeContainer.setRefreshing(false);
                JSONObject reader = new JSONObject(returnMsg);
                Integer success = reader.getInt("success");

                // A reply with success 0 is only logged. No row, button or tab changes.
                if(success==0){
                    Log.d(TAG, reader.getString("error_message"));
                }
                else if(mActivity!=null && isAdded()){
                    TextView balance_box = (TextView)view.findViewById(R.id.balance);
                    // The credit value is shown exactly as the server sends it, with no
                    // formatting.
                    balance_box.setText(reader.getString("credit"));
                    LinearLayout balance_link = (LinearLayout)view.findViewById(R.id.line_balance);
                    // The balance row becomes clickable only after a successful reply. It opens
                    // the purchase screen.
                    balance_link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.openNewContentFragment("purchase", bundle);
                        }
                    });


                    TextView phone_number_box = (TextView)view.findViewById(R.id.phone_number);
                    // full_did must be present: getJSONArray throws for a missing key, which ends
                    // the update before the plan and later rows.
                    JSONArray didList = reader.getJSONArray("full_did");
                    if(didList.length()>0){
                        // A "yes" stored under new_number in the new_number_notice preferences
                        // prefixes the label with an arrow. The stored value defaults to "no".
                        SharedPreferences preferences = getContext().getSharedPreferences("new_number_notice", Context.MODE_PRIVATE);

                        String new_number = preferences.getString("new_number", "no");
                        if(new_number.equals("yes")){
                            phone_number_box.setText("➡️ "+getString(R.string.my_numbers));
                        }
                        else{
                            phone_number_box.setText(getString(R.string.my_numbers));
                        }
                        phone_number_box.setTypeface(null, Typeface.BOLD);
                        LinearLayout phone_number_link = (LinearLayout)view.findViewById(R.id.line_phone_number);
                        phone_number_link.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mActivity.openNewContentFragment("mynumberlist", bundle);
                            }

                        });

                        // Reset before counting so a previous reply's total never carries over.
                        // For example, names "15551234567" and "support" give did_count 1, which
                        // enables the voicemail screen.
                        did_count=0;

                        // Voicemail is only offered for numeric numbers
                        for (int i=0; i<didList.length(); i=i+1){
                            JSONObject didInfo = didList.getJSONObject(i);
                            if (TextUtils.isDigitsOnly(didInfo.getString("name"))) did_count++;
                        }

                        if(did_count>0){
                            btn_voicemail.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mActivity.openNewContentFragment("voicemail", bundle);
                                }
                            });
                        }
                        else{
                            // The account has numbers, but none is all digits, so the voicemail
                            // button shows an explanation dialog instead of opening the voicemail
                            // screen.
                            btn_voicemail.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    AlertDialog builder = new AlertDialog.Builder(mActivity) .create();
                                    builder.setTitle(getString(R.string.sorry));
                                    builder.setMessage(getString(R.string.voicemail_only_available));
                                    builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }

                                    });
                                    builder.show();
                                }
                            });
                        }
                    }

                    else{
                        // With an empty full_did list the row invites buying a number, and
                        // voicemail gets the same explanation dialog as above.
                        phone_number_box.setText(getString(R.string.buy_numbers));
                        phone_number_box.setTypeface(null, Typeface.NORMAL);
                        LinearLayout phone_number_link = (LinearLayout)view.findViewById(R.id.line_phone_number);
                        phone_number_link.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mActivity.openNewContentFragment("countrylist", bundle);
                            }

                        });
                        btn_voicemail.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialog builder = new AlertDialog.Builder(mActivity) .create();
                                builder.setTitle(getString(R.string.sorry));
                                builder.setMessage(getString(R.string.voicemail_only_available));
                                builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                });
                                builder.show();
                            }
                        });

                    }

                    TextView plan_box = (TextView)view.findViewById(R.id.phone_plan);
                    // An empty plan_name means no phone plan. The row then opens the plan list
                    // instead of the current plan's details.
                    if(reader.getString("plan_name").isEmpty()){
                        plan_box.setText(getString(R.string.buy_phone_plan));
                        plan_box.setTypeface(null, Typeface.NORMAL);
                        LinearLayout plan_link = (LinearLayout)view.findViewById(R.id.line_phone_plan);
                        plan_link.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mActivity.openNewContentFragment("planlist", bundle);
                            }

                        });
                    }

                    else {
                        plan_box.setText(reader.getString("plan_name"));
                        plan_box.setTypeface(null, Typeface.BOLD);

                        LinearLayout plan_link = (LinearLayout)view.findViewById(R.id.line_phone_plan);
                        plan_link.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mActivity.openNewContentFragment("myplaninfo", bundle);
                            }

                        });
                    }

                    TextView language_box = (TextView)view.findViewById(R.id.language);
                    // The reply's language code is shown through languageMap. For example, "fr"
                    // displays as Français.
                    language_box.setText(MyObject.getValueMap(MyObject.languageMap, reader.getString("language")));
                    LinearLayout language_link = (LinearLayout)view.findViewById(R.id.line_language);
                    language_link.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Copying the bundle keeps VALUE out of the shared e-mail bundle that
                            // every other row passes on.
                            Bundle value = new Bundle(bundle);
                            // VALUE is read from the row's text at tap time, so the language
                            // screen receives the displayed name rather than the language code.
                            value.putString("VALUE", language_box.getText().toString());
                            mActivity.openNewContentFragment("language", value);
                        }

                    });

                    TextView rate_plan_box = (TextView)view.findViewById(R.id.rate_plan);
                    // A tariff not listed in rateplanMap yields "N/A". It shows the special plan
                    // label, and tapping it only explains that the plan cannot be changed here.
                    if(MyObject.getValueMap(MyObject.rateplanMap, reader.getString("tariff")).equals("N/A")){
                        rate_plan_box.setText(getString(R.string.special_plan));
                        LinearLayout rate_plan_link = (LinearLayout)view.findViewById(R.id.line_rate_plan);
                        rate_plan_link.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialog builder = new AlertDialog.Builder(mActivity) .create();
                                builder.setTitle(getString(R.string.sorry));
                                builder.setMessage(getString(R.string.special_plan_note));
                                builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                });
                                builder.show();
                            }

                        });
                    }
                    else{
                        rate_plan_box.setText(MyObject.getValueMap(MyObject.rateplanMap, reader.getString("tariff")));
                        LinearLayout rate_plan_link = (LinearLayout)view.findViewById(R.id.line_rate_plan);
                        rate_plan_link.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // As with language, the rate plan screen receives the displayed
                                // plan name in VALUE, not the tariff id.
                                Bundle value = new Bundle(bundle);
                                value.putString("VALUE", rate_plan_box.getText().toString());
                                mActivity.openNewContentFragment("rateplan", value);
                            }

                        });
                    }



                    TextView voice_prompt_box = (TextView)view.findViewById(R.id.voice_prompt);
                    // The context code is shown through voicepromptMap, and the voice prompt
                    // screen later receives this displayed label in VALUE.
                    voice_prompt_box.setText(MyObject.getValueMap(MyObject.voicepromptMap, reader.getString("context")));
                    LinearLayout voice_prompt_link = (LinearLayout)view.findViewById(R.id.line_voice_prompt);

                    voice_prompt_link.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle value = new Bundle(bundle);
                            value.putString("VALUE", voice_prompt_box.getText().toString());
                            mActivity.openNewContentFragment("voiceprompt", value);
                        }

                    });

                    TextView auto_prefix_box = (TextView)view.findViewById(R.id.auto_prefix);
                    // An empty auto_prefix shows the localized no_prefix text in the row.
                    if(reader.getString("auto_prefix").isEmpty()){
                        auto_prefix_box.setText(R.string.no_prefix);
                        // autoPrefixValue is read only when the auto prefix row is tapped, so it carries the
                        // value from the latest response. With no prefix it is this fixed English
                        // text, not the localized no_prefix string shown in the row.
                        autoPrefixValue = "No Prefix for All Calls";
                    }
                    else{
                        // The row and the value passed on differ. For example, auto_prefix "44",
                        // country_name "United Kingdom" and country_code "GB" show "+44 United
                        // Kingdom", while autoPrefixValue becomes "+44 United Kingdom (GB)".
                        auto_prefix_box.setText("+"+reader.getString("auto_prefix")+" "+reader.getString("country_name"));
                        autoPrefixValue = "+"+reader.getString("auto_prefix")+" "+reader.getString("country_name")+" ("+reader.getString("country_code")+")";
                    }
                    LinearLayout auto_prefix_link = (LinearLayout)view.findViewById(R.id.line_auto_prefix);
                    auto_prefix_link.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle value = new Bundle(bundle);
                            value.putString("VALUE", autoPrefixValue);
                            mActivity.openNewContentFragment("autoprefix", value);
                        }

                    });

                    // The keypad and contacts tab labels are set again on every successful reply.
                    // Tab 3 is relabeled only in the branch where new_message is not positive.
                    mActivity.tabLayout.getTabAt(0).setText(getString(R.string.keypad));
                    mActivity.tabLayout.getTabAt(1).setText(getString(R.string.contacts));

                    // getString throws for a missing new_message key rather than returning null.
                    // In that case the update ends here, before the voicemail count is read.
                    if(reader.getString("new_message")!=null) new_message=reader.getInt("new_message");
                    if(new_message>0){
                        // Codes 1 and 2 both append the new-marker to the support button text.
                        if(new_message==1 || new_message==2){
                            btn_message.setText(getString(R.string.support)+" "+MyObject.getEmijoByUnicode(0x1f195));
                        }

                        // The read-now prompt appears only while getSelectPage returns 3, the same
                        // index whose tab label the else branch resets. Otherwise code 2 only
                        // marks the button.
                        if (new_message==2 && mActivity.getSelectPage()==3) {
                            btn_message.setText(getString(R.string.support)+" "+MyObject.getEmijoByUnicode(0x1f195));
                            AlertDialog builder = new AlertDialog.Builder(mActivity) .create();
                            builder.setTitle(getString(R.string.new_message_title));
                            builder.setMessage(getString(R.string.new_message_content));
                            builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.read_it_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.openNewContentFragment("messagelist", bundle);
                                }
                            });
                            builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                        }

                        else if (new_message==3 && mActivity.getSelectPage()==3) {
                            AlertDialog builder = new AlertDialog.Builder(mActivity) .create();
                            builder.setTitle(getString(R.string.new_version_title));
                            builder.setMessage(getString(R.string.new_version_content));
                            builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.upgrade_it_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // setNoStopSIP(true) is set on the foreground tab activity
                                    // before leaving for the store.
                                    Foreground.get().tabHomeActivity.setNoStopSIP(true);
                                    // The market: link needs a store app. When none can handle it,
                                    // ActivityNotFoundException falls back to the store's web
                                    // page.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peltevan.mylogin")));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.peltevan.mylogin")));
                                    }
                                }
                            });
                            builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                        }

                        else if (new_message==4) {
                            // Unlike codes 2 and 3, the rating prompt appears whatever page is
                            // selected, so it can show over any tab.
                            AlertDialog builder = new AlertDialog.Builder(mActivity) .create();
                            builder.setTitle(getString(R.string.rate_it_title));
                            builder.setMessage(getString(R.string.rate_it_content));
                            builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.rate_it_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Foreground.get().tabHomeActivity.setNoStopSIP(true);
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.peltevan.mylogin")));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.peltevan.mylogin")));
                                    }

                                }
                            });
                            builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                        }

                        // Replaces the contact-us handler from onCreateView with a reminder that
                        // offers the unread messages first. This handler stays bound until
                        // onCreateView runs again, even if a later reply has no messages.
                        if(new_message==1 || new_message==2) {
                            Button btn = (Button) view.findViewById(R.id.btn_contact_us);
                            btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    AlertDialog builder = new AlertDialog.Builder(mActivity) .create();
                                    builder.setTitle(getString(R.string.message_reminder));
                                    builder.setMessage(getString(R.string.new_message_not_read));

                                    builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.read_it_now), new DialogInterface.OnClickListener() {

                                        @Override

                                        public void onClick(DialogInterface dialog, int which) {
                                            ((TabHomeActivity) getActivity()).openNewContentFragment("messagelist", bundle);
                                        }

                                    });

                                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.continue_to_contact_us), new DialogInterface.OnClickListener() {

                                        @Override

                                        public void onClick(DialogInterface dialog, int which) {
                                            ((TabHomeActivity) getActivity()).openNewContentFragment("contactus", bundle);
                                        }

                                    });

                                    builder.show();
                                    builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                                }
                            });
                        }




                    }

                    else{
                        // Only when new_message is 0 or less is tab 3 relabeled to the plain
                        // settings text.
                        mActivity.tabLayout.getTabAt(3).setText(getString(R.string.settings));
                    }
                    // voicemail is read as a string and parsed to an int. Any count above zero
                    // appends the new-marker to the voicemail button label.
                    if(Integer.parseInt(reader.getString("voicemail"))>0){
                        btn_voicemail.setText(getString(R.string.voice_mail)+" "+MyObject.getEmijoByUnicode(0x1f195));
                    }


                }

            } catch (JSONException e) {
                // The parse error is only printed. Rows filled before the failing field keep their
                // new values.
                e.printStackTrace();
            }

        // The GetResponse signature returns Void, so the only possible value is null.
        return null;
    }

}
