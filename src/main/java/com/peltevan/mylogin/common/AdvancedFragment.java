/*
 * Shows an advanced settings screen for the heartbeat fixer and for the IPv4 and IPv6 reachability
 * of the current network. onCreateView loads the saved Wi-Fi and mobile intervals and the switch
 * state, inspects the default routes of the active network to fill the availability labels, and
 * wires up the click handlers. The interval dialogs change only the wifi_interval and
 * mobile_interval fields. Nothing is persisted until the save dialog is confirmed; that step
 * writes the intervals and switch state through HeartbeatFixerUtils and enables or disables the
 * NetworkStateReceiver component. executeServerReq and getData form a separate request and reply
 * path through MyNetwork.
 */
package com.peltevan.mylogin.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.HeartbeatFixerUtils;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.NetworkStateReceiver;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.util.PackageUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class AdvancedFragment extends Fragment implements GetResponse {
    /**
     * Set by executeServerReq, which also makes this fragment its reply callback.
     */
    private MyNetwork myNetwork;
    /**
     * Log tag taken from the simple name of TabHomeActivity, used in getData.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private TextView wifi_network_interval;
    private TextView mobile_network_interval;
    /**
     * Current interval choices. They are first read from preferences, then replaced by dialog
     * picks, and they reach HeartbeatFixerUtils only when saving is confirmed.
     */
    private Integer wifi_interval;
    private Integer mobile_interval;
    /**
     * Kept as a field because the save handler reads its checked state.
     */
    private Switch heartbeatSwitch;

    public AdvancedFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advanced, container, false);
        TextView ipv4_ipv6_desc = v.findViewById(R.id.ipv4_ipv6_desc);
        TextView heartbeat_desc = v.findViewById(R.id.heartbest_desc);
        heartbeatSwitch = v.findViewById(R.id.heartbeat_switch);
        // The switch starts from the stored enabled flag; its new state is read only in the save
        // handler.
        heartbeatSwitch.setChecked(HeartbeatFixerUtils.isHeartbeatFixerEnabled(getContext()));
        wifi_network_interval = v.findViewById(R.id.wifi_network_interval);
        mobile_network_interval = v.findViewById(R.id.mobile_network_interval);

        getActivity().setTitle(getString(R.string.advanced));
        ipv4_ipv6_desc.setText( R.string.advanced_desc );
        heartbeat_desc.setText( R.string.heartbeat_desc );

        // Intervals are stored as strings and parsed here; with nothing stored, the defaults give
        // 5 for Wi-Fi and 10 for mobile, each shown with the minutes label.
        wifi_interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("pref_gcm_heartbeat_interval_wifi", "5"));
        mobile_interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("pref_gcm_heartbeat_interval_mobile", "10"));
        wifi_network_interval.setText(wifi_interval.toString() + " " + getString(R.string.minutes));
        mobile_network_interval.setText(mobile_interval.toString() + " " + getString(R.string.minutes));

        TextView has_wifi = v.findViewById(R.id.has_wifi);
        TextView has_celluar = v.findViewById(R.id.has_celluar);

        TextView has_wifi_ipv4 = v.findViewById(R.id.has_wifi_ipv4);
        TextView has_wifi_ipv6 = v.findViewById(R.id.has_wifi_ipv6);

        TextView has_celluar_ipv4 = v.findViewById(R.id.has_celluar_ipv4);
        TextView has_celluar_ipv6 = v.findViewById(R.id.has_celluar_ipv6);

        TextView ipv4_ipv6 = v.findViewById(R.id.ipv4_ipv6);
        // getActiveNetwork exists only from API 23, so older devices skip route inspection and
        // simply report IPV4.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the active network is examined, wrapped in a one-element array.
            Network[] networks = manager == null ? null : new Network[]{manager.getActiveNetwork()};
            for (Network network : networks) {
                LinkProperties linkProperties = manager.getLinkProperties(network);
                // no active network or it has gone away
                if (linkProperties == null)
                    continue;
                // Each default route with an IPv4 gateway marks its interface. Names starting with
                // "wlan" set the Wi-Fi labels and names starting with "rmnet" set the cellular
                // ones, and the length checks keep substring from throwing on short names.
                // Example: a route on "wlan0" sets Wi-Fi to available and its IPv4 flag to yes.
                for (RouteInfo r : linkProperties.getRoutes()) {
                    if (r.isDefaultRoute() && r.getGateway() instanceof Inet4Address) {
                        Log.d("xuxuxu", "ipv4 gateway:" + r.getInterface() + ":" + r.getGateway().getHostAddress());
                        if (r.getInterface().length() >= 4 && r.getInterface().substring(0, 4).equals("wlan")) {
                            has_wifi.setText(R.string.available);
                            has_wifi_ipv4.setText(R.string.yes);
                        }
                        if (r.getInterface().length() >= 5 && r.getInterface().substring(0, 5).equals("rmnet")) {
                            has_celluar.setText(R.string.available);
                            has_celluar_ipv4.setText(R.string.yes);
                        }
                    }
                    // IPv6 default routes do the same for the IPv6 flags and also switch the
                    // protocol label to IPV6.
                    if (r.isDefaultRoute() && r.getGateway() instanceof Inet6Address) {
                        Log.d("xuxuxu", "ipv6 gateway:" + r.getInterface() + ":" + r.getGateway().getHostAddress());
                        ipv4_ipv6.setText("IPV6");
                        if (r.getInterface().length() >= 4 && r.getInterface().substring(0, 4).equals("wlan")) {
                            has_wifi.setText(R.string.available);
                            has_wifi_ipv6.setText(R.string.yes);
                        }
                        if (r.getInterface().length() >= 5 && r.getInterface().substring(0, 5).equals("rmnet")) {
                            has_celluar.setText(R.string.available);
                            has_celluar_ipv6.setText(R.string.yes);
                        }
                    }
                }
            }
        }
        else
            ipv4_ipv6.setText("IPV4");

        // If both interfaces were marked available, the cellular label is changed to say it is
        // available but not in use.
        if (has_wifi.getText().toString().equals(getString(R.string.available)) && has_celluar.getText().toString().equals(getString(R.string.available)))
            has_celluar.setText(R.string.available_not_in_use);
         // A label that is still empty means no matching default route set it, so it falls back to
         // unavailable, and the protocol label falls back to IPV4.
         if (has_wifi.getText().length() == 0)
            has_wifi.setText(R.string.unavailable);
        if (has_celluar.getText().length() == 0)
            has_celluar.setText(R.string.unavailable);
        if (ipv4_ipv6.getText().length() == 0)
            ipv4_ipv6.setText("IPV4");

        LinearLayout line_vpn_server = v.findViewById(R.id.line_vpn_server);
        // The VPN row opens a confirmation dialog; accepting tries the store app's market URI
        // first.
        line_vpn_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.notice));
                alertDialog.setMessage(getString(R.string.vpntt_desc));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_please),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vpntt.myvpn")));
                                } catch (ActivityNotFoundException anfe) {
                                    // When no activity handles the market scheme, the same listing
                                    // opens as a web page instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vpntt.myvpn")));
                                }
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // Dialog buttons exist only after show, so the negative button is recoloured grey
                // here.
                final Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(Color.GRAY);
            }
        });

        LinearLayout line_wifi_network = v.findViewById(R.id.line_wifi_network);
        line_wifi_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle(R.string.wifi_network_title);

                // The options are the values of MyObject.wifiNetworkMap, in the map's iteration
                // order.
                final ArrayAdapter arrayAdapterWifi = new ArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice);
                for(Map.Entry entry : MyObject.wifiNetworkMap.entrySet()) {
                    arrayAdapterWifi.add(entry.getValue());
                }

                // Cancel only closes the dialog and leaves wifi_interval unchanged.
                builderSingle.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapterWifi,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The picked label is shown, then mapped back to its key through
                                // MyObject.getObjectKey and parsed into wifi_interval; nothing is
                                // stored yet.
                                wifi_network_interval.setText((CharSequence) arrayAdapterWifi.getItem(which));
                                wifi_interval = Integer.parseInt(MyObject.getObjectKey("wifinetwork", ((String) arrayAdapterWifi.getItem(which))));
                            }
                        });
                builderSingle.show();
            }
        });

        LinearLayout line_mobile_network = v.findViewById(R.id.line_mobile_network);
        line_mobile_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle(R.string.mobile_network_title);
                final ArrayAdapter arrayAdapterMobile = new ArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice);
                for(Map.Entry entry : MyObject.mobileNetworkMap.entrySet()) {
                    arrayAdapterMobile.add(entry.getValue());
                }

                builderSingle.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapterMobile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mobile_network_interval.setText((CharSequence) arrayAdapterMobile.getItem(which));
                                // Same mapping as the Wi-Fi dialog, using the mobilenetwork lookup
                                // and the mobileNetworkMap options.
                                mobile_interval = Integer.parseInt(MyObject.getObjectKey("mobilenetwork", ((String) arrayAdapterMobile.getItem(which))));
                            }
                        });
                builderSingle.show();
            }
        });

        Button btn_save = v.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving asks for confirmation first; declining keeps the chosen values in the
                // fields but writes nothing.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.notice));
                alertDialog.setMessage(getString(R.string.heartbeat_notice));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_please),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Writes both intervals and the switch state, then enables or
                                // disables NetworkStateReceiver to match the switch, shows the
                                // matching toast and leaves the screen.
                                HeartbeatFixerUtils.setHeartbeatIntervalMillisForWifi(AdvancedFragment.this.getContext(), wifi_interval);
                                HeartbeatFixerUtils.setHeartbeatIntervalMillisForMobile(AdvancedFragment.this.getContext(), mobile_interval);
                                HeartbeatFixerUtils.setHeartbeatFixerEnabled(AdvancedFragment.this.getContext(), heartbeatSwitch.isChecked());
                                // [START] Enables or disables the specified component
                                PackageUtils.setComponentEnabledSetting(AdvancedFragment.this.getContext(), NetworkStateReceiver.class, heartbeatSwitch.isChecked());
                                // [END] Enables or disables the specified component
                                toastHeartbeatFixerState(heartbeatSwitch.isChecked());
                                getActivity().onBackPressed();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // Same grey styling as the VPN dialog; getButton needs the dialog to be shown
                // first.
                final Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nbutton.setTextColor(Color.GRAY);
            }
        });

        Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
        btn_cancel.setText(getString(R.string.go_back));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Going back skips the save path, so interval choices that were not saved are not
                // written.
                getActivity().onBackPressed();
            }
        });
        return v;
    }

    private void toastHeartbeatFixerState(boolean enabled) {
        // Picks the on or off message to match the switch state that was just saved.
        @StringRes int msgResId = (enabled) ? R.string.toast_heartbeat_fixer_on
                :  R.string.toast_heartbeat_fixer_off;
        Toast.makeText( getActivity(), msgResId, Toast.LENGTH_LONG ).show();
    }

    /**
     * Creates the request object for "message_send" and registers this fragment so that replies
     * arrive in getData; the callback is attached after construction.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("message_send", true, getActivity());
        myNetwork.getResponse = this;
    }
    /**
     * Parses the reply as JSON. A success value of 0 logs and toasts error_message, and any other
     * number toasts the sent message. Example: {"success":0,"error_message":"x"} shows x. A
     * JSONException, such as one from a missing success field, is only printed, and the method
     * always returns null.
     */
    @Override
    public Void getData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Integer result = json.getInt("success");
            if (result == 0) {
                Log.d(TAG, json.getString("error_message"));
                Toast.makeText(getActivity(), json.getString("error_message"), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getActivity(), getString(R.string.message_sent_body), Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
