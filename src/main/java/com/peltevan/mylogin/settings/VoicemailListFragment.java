/*
 * Shows the voicemail records as a list under a header that holds an audio player and a delete
 * icon. It talks to the server through MyNetwork with three commands: "cdr" loads the list,
 * "update_vm" marks a record heard, and "delete_vm" removes the record last played. Each request
 * first goes through executeServerReq, which replaces the shared myNetwork field, then gets its
 * JSON payload through getObjectQ before execute. All replies come back to getData, which either
 * fills the adapter or reacts to a finished delete. Tapping a row loads its audio and stores its
 * id in extra, which the delete icon then uses.
 */
package com.peltevan.mylogin.settings;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailListFragment extends Fragment implements GetResponse {

    private SettingsAdapter mAdapter;

    private MyNetwork myNetwork;
    /**
     * Id of the record last tapped, taken from the part of its sid before the first '!'; it stays
     * empty until a row is played, and delete does nothing while it is empty.
     */
    private String extra="";
    private ListView lv;
    /**
     * Sent as the cdr_type field of the list request as a string, so 4 goes out as "4".
     */
    private int cdr_type = 4;
    private ViewGroup mPlayerContainer;

    /**
     * Both are set from each list reply in getData; callingCode is passed to dest_to_display to
     * format every number in that reply.
     */
    private JSONArray arr;
    private String callingCode;

    private static final String TAG = "VoicemailListFragment";

    public static VoicemailListFragment newInstance(Bundle args) {
        VoicemailListFragment fragment = new VoicemailListFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Asks for confirmation before deleting the record in extra; only the positive button sends
     * the request, and its reply is handled in getData.
     */
    private void delete() {
        if (!extra.isEmpty()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.notice));
            alertDialog.setMessage(getString(R.string.vm_delete_confirm));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_please), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The new MyNetwork must exist before the payload is queued, since getObjectQ
                    // and execute below act on the field this call replaces.
                    VoicemailListFragment.this.executeServerReq("delete_vm");
                    JSONObject my_obj = new JSONObject();
                    try {
                        my_obj.put("extra", VoicemailListFragment.this.extra);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    VoicemailListFragment.this.myNetwork.getObjectQ(my_obj);
                    VoicemailListFragment.this.myNetwork.execute();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            // The button is fetched after show because AlertDialog creates its buttons only once
            // it is shown; earlier this call would return null.
            Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(Color.GRAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sublist, container, false);
        // The player and delete icon are added to the list as a header row, so they scroll with
        // the records.
        LinearLayout ll_header = (LinearLayout) inflater.inflate(R.layout.fragment_player,null);

        ImageView delete = ll_header.findViewById(R.id.delete);
        delete.setClickable(true);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });

        mAdapter = new SettingsAdapter(getContext(), 3);

        mPlayerContainer = ll_header.findViewById(R.id.player_layout);

        // Binds the player's default controls into the header container; rows tapped later only
        // swap the audio source through initPlayer.
        AudioWife.getInstance().init().useDefaultUi(mPlayerContainer, inflater);

        lv = v.findViewById(R.id.list);
        lv.addHeaderView(ll_header);

        // The list request is sent only when the shared global string is not "Unknown"; otherwise
        // the list stays empty with no adapter set.
        if (!Singleton.getInstance().getGblStr().equals("Unknown")) {
            executeServerReq("cdr");
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            JSONObject my_obj = new JSONObject();

            try {
                // TimeZone.getOffset gives milliseconds for this moment, daylight saving included,
                // so UTC+2 gives 7200000 and is sent as "7200".
                my_obj.put("timezone_seconds", Long.toString(tz.getOffset(now.getTime()) / 1000));
                my_obj.put("cdr_type", Integer.toString(cdr_type));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            myNetwork.getObjectQ(my_obj);
            myNetwork.execute();
        }

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The player header reports id -1 and is no record.
                if (id < 0) return;
                Log.d("APP", "pos:" + position + ":" + id + ":" + mAdapter.getItem((int) id).sid);
                Boolean is_unheard = false;
                // A row counts as unheard when getData prefixed its label with the marker glyph
                // and a space, which it does for records whose addon is present and not "listen".
                if (mAdapter.getItem((int) id).label.startsWith(MyObject.getEmijoByUnicode(127381) + " ")) {
                    is_unheard = true;
                }
                mAdapter.setItem(mAdapter.getPosition((int) id), "check");
                String audio_uri = mAdapter.getItem((int) id).sid;
                // sid holds the record id and the audio URL joined by '!'; the limit of 2 splits
                // only at the first '!', so "42!<url>" gives "42" and "<url>" even if the URL
                // contains '!'.
                final String[] split=audio_uri.split("!",2);

                AudioWife.getInstance()
                        .initPlayer(split[1]);

                extra = split[0];
                // Only unheard records report a listen to the server, so replaying a heard record
                // sends nothing.
                if (is_unheard) {
                    VoicemailListFragment.this.executeServerReq("update_vm");
                    JSONObject my_obj = new JSONObject();
                    try {
                        my_obj.put("extra", split[0]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    VoicemailListFragment.this.myNetwork.getObjectQ(my_obj);
                    VoicemailListFragment.this.myNetwork.execute();
                }
            }
        });
        return v;
    }

    public void executeServerReq(String cmd) {
        myNetwork = new MyNetwork(cmd, true, getActivity());

        // implementing link to be called after server responds to the retqrieval request
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        // Replies may arrive after the fragment is detached, when getActivity would be null for
        // the toasts and the back navigation.
        if (!isAdded()) return null;

        try {
            JSONObject my_obj = new JSONObject(result);
            if (my_obj.getInt("success") == 0) {
                Log.d(TAG, my_obj.getString("error_message"));
                Toast.makeText(getActivity(), my_obj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // A reply carrying "calls" is the list. Each entry becomes one row whose sid is
                // extra, '!', and an audio URL. The URL's folder is the first seven calltime
                // characters with the dashes removed, so a calltime starting "abcd-ef" gives the
                // folder "abcdef".
                if (my_obj.has("calls")) {
                    callingCode = my_obj.getString("callingcode");
                    arr = my_obj.getJSONArray("calls");
                    for (int i = 0; i < arr.length(); i++) {
                        // Entries without a destname show the formatted dest number, and entries
                        // with one show the name instead; in both cases the formatted other number
                        // follows after " => ".
                        if (arr.getJSONObject(i).getString("destname").isEmpty()) {
                            if (arr.getJSONObject(i).has("addon") && !arr.getJSONObject(i).getString("addon").equals("listen")) {
                                mAdapter.addItem(MyObject.getEmijoByUnicode(127381) + " " + MyObject.dest_to_display(arr.getJSONObject(i).getString("dest"), callingCode) + " => " + MyObject.dest_to_display(arr.getJSONObject(i).getString("other"), callingCode),
                                        arr.getJSONObject(i).getString("calltime"), "more", arr.getJSONObject(i).getString("extra") + "!https://api.voiceapp.example/vm/files/" + arr.getJSONObject(i).getString("calltime").substring(0, 7).replace("-", "") + "/" + arr.getJSONObject(i).getString("extra") + ".wav");
                            } else {
                                mAdapter.addItem(MyObject.dest_to_display(arr.getJSONObject(i).getString("dest"), callingCode) + " => " + MyObject.dest_to_display(arr.getJSONObject(i).getString("other"), callingCode),
                                        arr.getJSONObject(i).getString("calltime"), "more", arr.getJSONObject(i).getString("extra") + "!https://api.voiceapp.example/vm/files/" + arr.getJSONObject(i).getString("calltime").substring(0, 7).replace("-", "") + "/" + arr.getJSONObject(i).getString("extra") + ".wav");

                            }
                        } else {
                            if (arr.getJSONObject(i).has("addon") && !arr.getJSONObject(i).getString("addon").equals("listen")) {
                                mAdapter.addItem(MyObject.getEmijoByUnicode(127381) + " " + arr.getJSONObject(i).getString("destname") + " => " + MyObject.dest_to_display(arr.getJSONObject(i).getString("other"), callingCode),
                                        arr.getJSONObject(i).getString("calltime"), "more", arr.getJSONObject(i).getString("extra") + "!https://api.voiceapp.example/vm/files/" + arr.getJSONObject(i).getString("calltime").substring(0, 7).replace("-", "") + "/" + arr.getJSONObject(i).getString("extra") + ".wav");
                            } else {
                                mAdapter.addItem(arr.getJSONObject(i).getString("destname") + " => " + MyObject.dest_to_display(arr.getJSONObject(i).getString("other"), callingCode),
                                        arr.getJSONObject(i).getString("calltime"), "more", arr.getJSONObject(i).getString("extra") + "!https://api.voiceapp.example/vm/files/" + arr.getJSONObject(i).getString("calltime").substring(0, 7).replace("-", "") + "/" + arr.getJSONObject(i).getString("extra") + ".wav");
                            }
                        }
                    }

                    // The adapter is set only after all rows are added, and each list reply
                    // appends to the same adapter.
                    lv.setAdapter(mAdapter);

                } else if (!my_obj.has("is_update") && my_obj.has("update_id"))  {
                    Toast.makeText(getActivity(), getString(R.string.vm_delete_done), Toast.LENGTH_LONG).show();
                    ((TabHomeActivity) getActivity()).onBackPressed();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onDestroyView() {
        // Stops the playback so it doesn't keep playing after the list is gone.
        super.onDestroyView();
        AudioWife.getInstance().pause();
    }
}
