/*
 * Shows and edits the app's notification preferences. It reads the system-level notification
 * permission, opens system settings pages, loads four server-side notification switches, saves
 * them, and asks the server for a test notification after a chosen delay. Every server call
 * follows one order: executeServerReq replaces the shared myNetwork with a new MyNetwork and
 * registers this fragment as its GetResponse, then the caller builds a JSON body, hands it over
 * with getObjectQ and calls execute. Replies are parsed in getData, which tells them apart by the
 * keys "test_notif" and "update", or else treats the reply as the loaded settings.
 */
package com.peltevan.mylogin.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment implements GetResponse {
    private static final String TAG = TabHomeActivity.class.getSimpleName();
    private View view;
    private TextView current_notification;
    private Switch message_from_support;
    private Switch did_due_notice;
    private Switch plan_due_notice;
    private Switch voicemail_notice;
    /**
     * Holds only the latest request; it is null until the first executeServerReq call in
     * onCreateView, and each new request replaces the reference to the previous one.
     */
    private MyNetwork myNetwork;

    public NotificationFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are attached only when the bundle is non-null; nothing in this class reads them.
     */
    public static NotificationFragment newInstance(Bundle bundle) {
        NotificationFragment fragment = new NotificationFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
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
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_notification, container, false);
        // Sets the host activity's title, so getActivity() must be non-null while the view is
        // created.
        getActivity().setTitle(getString(R.string.current_notification));
        current_notification = view.findViewById(R.id.current_notification);
        message_from_support = view.findViewById(R.id.message_from_support);
        did_due_notice = view.findViewById(R.id.did_due_notice);
        plan_due_notice = view.findViewById(R.id.plan_due_notice);
        voicemail_notice = view.findViewById(R.id.voicemail_notice);

        TextView footer_desc = view.findViewById(R.id.footer_desc);
        SpannableString this_spannable = new SpannableString (getString(R.string.notification_change_desc));
        // The bold span runs from 0 to the full length, so the whole footer text is bold.
        this_spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, this_spannable.length(), 0);
        footer_desc.setText(this_spannable);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());

        // Shows whether the user allows notifications for the app at system level; onResume
        // repeats this check so the label updates after returning from the settings page opened
        // below.
        if(notificationManagerCompat.areNotificationsEnabled()) {
            current_notification.setText(getString(R.string.enabled));
        } else {
            current_notification.setText(getString(R.string.deactivated));
        }

        LinearLayout line_notification = view.findViewById(R.id.line_notification);
        line_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // Three routes by release: 26 and up pass the package under the public extra key;
                // 21 to 25 use the "app_package" and "app_uid" extras; older releases open the
                // general app details page through a package: URI. For example, API 24 takes the
                // middle branch.
                if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", getContext().getPackageName());
                    intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
                } else {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                }

                getContext().startActivity(intent);
            }
        });

        // Each label's index must match the switch in the dialog listener: 0 sends "10", 1 "30", 2
        // "120", 3 "300", and 4 cancels. Reordering this array means changing that switch too.
        final String [] testDelayChoices = new String[]{
                getString(R.string.send_notification_10),
                getString(R.string.send_notification_30),
                getString(R.string.send_notification_120),
                getString(R.string.send_notification_300),
                getString(R.string.cancel),
        };
        LinearLayout line_test_notification = view.findViewById(R.id.line_test_notification);
        line_test_notification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // A custom title view is used so the prompt can be centered, bold and 15sp, which
                // a plain setTitle does not allow.
                TextView myMsg = new TextView(getContext());
                myMsg.setText(getString(R.string.test_notification_confirm));
                myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                myMsg.setTextSize(15);
                myMsg.setTypeface(null, Typeface.BOLD);
                builder.setCustomTitle(myMsg);
                builder.setItems(testDelayChoices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the index of the tapped item, e.g. tapping the second label
                        // gives 1 and calls sendTestNotification("30").
                        switch (which){

                            case 0:
                                sendTestNotification("10");
                                break;

                            case 1:
                                sendTestNotification("30");
                                break;

                            case 2:
                                sendTestNotification("120");
                                break;

                            case 3:
                                sendTestNotification("300");
                                break;

                            case 4:
                                dialog.dismiss();
                                break;

                        }
                    }
                });
                builder.create().show();
            }
        });

        LinearLayout line_battery_optimization = view.findViewById(R.id.line_battery_optimization);
        line_battery_optimization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                // The page and its action exist from API 23; older releases have no battery
                // optimization to change.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    getContext().startActivity(intent);
            }
        });

        //get notification describe 2
        TextView current_notification_desc = view.findViewById(R.id.current_notification_desc);
        String str_current_notification_desc = getString(R.string.current_notification_desc_2);
        String str_request_handled_2 = getString(R.string.request_handled_2);
        // The whole text is enlarged by 10% and made bold, but the underline starts at the first
        // string's length, so only the second string is underlined; with a first part of 40
        // characters and a total of 55, characters 40 to 55 are underlined.
        SpannableString spannable = new SpannableString(str_current_notification_desc + str_request_handled_2);
        spannable.setSpan(new RelativeSizeSpan(1.1f), 0, spannable.length(), 0);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(),0);
        spannable.setSpan(new UnderlineSpan(), str_current_notification_desc.length(), spannable.length(), 0);

        // append keeps any text the layout already put in this view instead of replacing it.
        current_notification_desc.append(spannable);

        current_notification_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be a TabHomeActivity; the caught
                // NullPointerException covers a click after the fragment has lost its activity.
                try {
                    ((TabHomeActivity) getActivity()).openNewContentFragment("notificationfaq", null);
                } catch (NullPointerException ignored) {

                }
            }
        });

        Button btn_save = view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //request server
                executeServerReq("update_notif");
                // executeServerReq ran just before, so myNetwork is already the new "update_notif"
                // instance when this body is sent.
                JSONObject postRequest = new JSONObject();
                try {
                    // Each switch is sent as 1 or 0 under the same keys that getData reads back
                    // when loading.
                    if(message_from_support.isChecked()){
                        postRequest.put("message_support", 1);
                    } else {
                        postRequest.put("message_support", 0);
                    }

                    if(did_due_notice.isChecked()){
                        postRequest.put("did_due", 1);
                    } else {
                        postRequest.put("did_due", 0);
                    }

                    if(plan_due_notice.isChecked()){
                        postRequest.put("plan_due", 1);
                    } else {
                        postRequest.put("plan_due", 0);
                    }

                    if(voicemail_notice.isChecked()){
                        postRequest.put("voicemail", 1);
                    } else {
                        postRequest.put("voicemail", 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(postRequest);
                myNetwork.execute();
            }
        });

        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //back to parent fragment
                getActivity().onBackPressed();
            }
        });

        // Loads the current settings with an empty body each time the view is created; getData
        // fills the switches from a reply that has neither a "test_notif" nor an "update" key.
        executeServerReq("get_notif");
        JSONObject postRequest = new JSONObject();

        myNetwork.getObjectQ(postRequest);
        myNetwork.execute();

        return view;
    }

    /**
     * Sends the delay as text, e.g. "120" for the third dialog item, with the platform fixed to
     * "and"; the reply shows a toast through getData.
     */
    void sendTestNotification (String duration) {
        //request server
        executeServerReq("send_test_notif");
        JSONObject postRequest = new JSONObject();
        try {
            postRequest.put("platform", "and");
            postRequest.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(postRequest);
        myNetwork.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        if (notificationManagerCompat.areNotificationsEnabled()) {
            current_notification.setText(getString(R.string.enabled));
        } else {
            current_notification.setText(getString(R.string.deactivated));
        }
    }

    /**
     * Must be called before getObjectQ and execute, since it creates the MyNetwork those calls act
     * on. It builds the instance from urlType, the flag true and the activity, then registers this
     * fragment to receive its reply.
     */
    public void executeServerReq(String urlType){
        myNetwork =new MyNetwork(urlType, true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData (String result){
        // A reply can arrive after the fragment is removed; getString and getActivity need it
        // attached, so such replies are dropped.
        if (!isAdded()) return null;

        try{
            JSONObject jsonObject=new JSONObject(result);

            // A missing "success" key throws a JSONException that is caught below, so the user
            // sees nothing.
            Integer success = jsonObject.getInt("success");

            // Only 0 counts as failure and shows the server's "error_message"; any other value
            // takes the success branch.
            if (success == 0){
                //error

                //Toast of the message
                String message_json = jsonObject.getString("error_message");
                Toast.makeText(getActivity(), message_json, Toast.LENGTH_LONG).show();
            } else {
                // "test_notif" is checked first, then "update"; a save reply shows its toast and
                // then leaves the screen through onBackPressed.
                if (jsonObject.has("test_notif")) {
                    Toast.makeText(getActivity(), getString(R.string.test_notification_return), Toast.LENGTH_LONG).show();
                } else if (jsonObject.has("update")) {
                    Toast.makeText(getActivity(), getString(R.string.notification_change_return), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else {
                    // Any value other than 1 unchecks the switch. A missing key throws at that
                    // point, so switches set before it keep their new state and later ones keep
                    // their old state.
                    if (jsonObject.getInt("message_support") == 1) {
                        message_from_support.setChecked(true);
                    } else {
                        message_from_support.setChecked(false);
                    }
                    if (jsonObject.getInt("did_due") == 1) {
                        did_due_notice.setChecked(true);
                    } else {
                        did_due_notice.setChecked(false);
                    }
                    if (jsonObject.getInt("plan_due") == 1) {
                        plan_due_notice.setChecked(true);
                    } else {
                        plan_due_notice.setChecked(false);
                    }
                    if (jsonObject.getInt("voicemail") == 1) {
                        voicemail_notice.setChecked(true);
                    } else {
                        voicemail_notice.setChecked(false);
                    }
                }
            }
        } catch (JSONException e) {
            // Parse failures are only logged; the screen is left as it was.
            e.printStackTrace();
        }

        return null;
    }
}
