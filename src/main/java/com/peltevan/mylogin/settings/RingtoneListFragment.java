/*
 * Lets the user pick a voice or SMS tone from a fixed list, preview it in a player shown as the
 * list header, and send the choice to the server. The fragment arguments choose the list kind and
 * supply the current tones along with the number's other settings. onCreateView builds a
 * key-to-label map, fills the adapter from it with the current tone checked, and wires up taps,
 * save and cancel. A tap maps the tapped label back to its key and stores it in voicetone or
 * smstone. Either save control then posts both tones with the passed-through settings as an
 * "update_did" request, whose reply getData handles, and onDestroyView pauses the shared player.
 */
package com.peltevan.mylogin.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RingtoneListFragment extends Fragment implements GetResponse {

    /**
     * Defaults used when the arguments leave a value empty: the voice list is shown, and both
     * tones start empty until read from the arguments or chosen by a tap.
     */
    private String ringtone_type = "voice";
    private String voicetone = "";
    private String smstone = "";
    private SettingsAdapter mAdapter;
    private MyNetwork myNetwork;
    private ViewGroup mPlayerContainer;
    /**
     * Maps each tone key, which is what gets sent and played, to its display label; insertion
     * order gives the row order, so adapter row i is the i-th entry.
     */
    LinkedHashMap<String, String> ringtoneMap;

    /**
     * Log tag taken from the home activity, so these messages appear under that activity's name.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    /**
     * The screen reads ringtone_type, voicetone and smstone from these arguments; number, device,
     * receive_calls and ringtone_calls are only passed through to the save request.
     */
    public static RingtoneListFragment newInstance(Bundle arguments) {
        RingtoneListFragment fragment = new RingtoneListFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(getString(R.string.ringtone_list));

        View view = inflater.inflate(R.layout.fragment_sublist, container, false);
        LinearLayout ringtone_section = (LinearLayout) inflater.inflate(R.layout.fragment_ringtone_player, null);
        LinearLayout footer_section = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(
                R.layout.fragment_footer, null);
        TextView desc = (TextView) footer_section.findViewById(R.id.footer_desc);
        desc.setText(getString(R.string.ringtone_save_desc));

        // Only non-empty argument values override the defaults, so a missing ringtone_type leaves
        // the voice list in place.
        if (!TextUtils.isEmpty(getArguments().getString("ringtone_type")))
            ringtone_type = getArguments().getString("ringtone_type");
        if (!TextUtils.isEmpty(getArguments().getString("voicetone")))
            voicetone = getArguments().getString("voicetone");
        if (!TextUtils.isEmpty(getArguments().getString("smstone")))
            smstone = getArguments().getString("smstone");

        ImageView player_save = (ImageView) ringtone_section.findViewById(R.id.save);
        player_save.setClickable(true);
        player_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // executeServerReq must run first: it replaces myNetwork with a fresh request
                // bound to this fragment, and the query below is attached to that new object.
                executeServerReq("update_did");
                JSONObject Q = new JSONObject();
                try {
                    Q.put("number", getArguments().getString("number"));
                    Q.put("device", getArguments().getString("device"));
                    Q.put("platform", "Android");
                    Q.put("receive_calls", getArguments().getString("receive_calls"));
                    Q.put("ringtone_calls", getArguments().getString("ringtone_calls"));
                    // Both tones are always sent, so the tone of the kind not being edited goes
                    // back with the value read from the arguments.
                    Q.put("voicetone", voicetone);
                    Q.put("smstone", smstone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(Q);
                myNetwork.execute();
            }
        });

        // This adapter serves the SMS branch; the voice branch replaces it with a new one, and any
        // other ringtone_type leaves the list empty.
        mAdapter = new SettingsAdapter(getContext(), 0);
        mPlayerContainer = (ViewGroup) ringtone_section.findViewById(R.id.player_layout);

        // The shared player draws its default controls into the header's container; tapping a row
        // later asks the same instance to play the tone.
        AudioWife.getInstance().init().useDefaultUi(mPlayerContainer, inflater);

        ListView listView = (ListView) view.findViewById(R.id.list);
        // The header is added before setAdapter, so the player is list position 0 and tone rows
        // start at position 1.
        listView.addHeaderView(ringtone_section);
        ringtoneMap = new LinkedHashMap<String, String>();
        ringtoneMap.clear();

        if (ringtone_type.equals("voice")) {
            // Read again without the empty check, so here the argument alone decides which row is
            // checked.
            voicetone = getArguments().getString("voicetone");

            // Keys are also the resource names previewed on tap, except "default", which previews
            // oldringtone. With voicetone "eringtone", the fifth row, E, gets the check.
            ringtoneMap.put("default", getString(R.string.ringtone_default) + " " + getString(R.string.ringtone));
            ringtoneMap.put("cringtone", "C " + getString(R.string.ringtone));
            ringtoneMap.put("dringtone", "D " + getString(R.string.ringtone));
            ringtoneMap.put("d3ringtone", "D3 " + getString(R.string.ringtone));
            ringtoneMap.put("eringtone", "E " + getString(R.string.ringtone));
            ringtoneMap.put("lringtone", "L " + getString(R.string.ringtone));
            ringtoneMap.put("tringtone", "T " + getString(R.string.ringtone));

            mAdapter = new SettingsAdapter(getContext(), 0);
            Iterator it = ringtoneMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Log.d("item:", pair.getKey() + ":" + pair.getValue());
                // Only the row whose key equals the current tone is checked; a tone matching no
                // key leaves every row unchecked.
                if (pair.getKey().equals(voicetone))
                    mAdapter.addItem((String) pair.getValue(), null, "check", null);
                else
                    mAdapter.addItem((String) pair.getValue(), null, null, null);
            }
        } else if (ringtone_type.equals("sms")) {
            smstone = getArguments().getString("smstone");

            // SMS keys are likewise played by name on tap; choosing "default" shows a notice
            // instead of playing.
            ringtoneMap.put("default", getString(R.string.ringtone_default) + " " + getString(R.string.ringtone));
            ringtoneMap.put("bsms", "B " + getString(R.string.ringtone));
            ringtoneMap.put("esms", "E " + getString(R.string.ringtone));
            ringtoneMap.put("gsms", "G " + getString(R.string.ringtone));
            ringtoneMap.put("lsms", "L " + getString(R.string.ringtone));
            ringtoneMap.put("nsms", "N " + getString(R.string.ringtone));
            ringtoneMap.put("tsms", "T " + getString(R.string.ringtone));
            ringtoneMap.put("xsms", "X " + getString(R.string.ringtone));

            Iterator it = ringtoneMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Log.d("item:", pair.getKey() + ":" + pair.getValue());
                if (pair.getKey().equals(smstone))
                    mAdapter.addItem((String) pair.getValue(), null, "check", null);
                else
                    mAdapter.addItem((String) pair.getValue(), null, null, null);
            }
        }

        listView.setAdapter(mAdapter);
        // The footer holds the description plus the save and cancel buttons, so it sits after all
        // tone rows.
        listView.addFooterView(footer_section);

        Button btnsave = (Button) footer_section.findViewById(R.id.btn_save);
        btnsave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Same request as the header's save icon: a new update_did call carrying the
                // currently chosen tones.
                executeServerReq("update_did");
                JSONObject Q = new JSONObject();
                try {
                    Q.put("number", getArguments().getString("number"));
                    Q.put("device", getArguments().getString("device"));
                    Q.put("platform", "Android");
                    Q.put("receive_calls", getArguments().getString("receive_calls"));
                    Q.put("ringtone_calls", getArguments().getString("ringtone_calls"));
                    Q.put("voicetone", voicetone);
                    Q.put("smstone", smstone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(Q);
                myNetwork.execute();
            }
        });

        Button btncancel = (Button) footer_section.findViewById(R.id.btn_cancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without sending anything, so taps alone only change the local tone
                // fields.
                getActivity().onBackPressed();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The player header and the footer report id -1 and are no tone.
                if (id < 0) return;
                if (ringtone_type.equals("voice")) {
                    // The row id, not the list position (which also counts the header), is used as
                    // the adapter index. Each map value is compared with the row label by ==, and
                    // the last match sets voicetone; with no match the earlier value stays.
                    Iterator it = ringtoneMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        if (pair.getValue() == mAdapter.getItem((int) id).label)
                            voicetone = (String) pair.getKey();
                    }
                    Log.d("APP", "VALUE: ->" + mAdapter.getItem((int) id).label + ":" + voicetone);

                    // Puts the check on the tapped row; the preview below uses the key just found.
                    mAdapter.setItem(mAdapter.getPosition((int) id), "check");

                    // Previews oldringtone for the default entry and the key's own resource
                    // otherwise.
                    if(voicetone.equals("default"))
                        AudioWife.getInstance().playResource("oldringtone");
                    else
                        AudioWife.getInstance().playResource(voicetone);
                } else if (ringtone_type.equals("sms")) {
                    Iterator it = ringtoneMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        if (pair.getValue() == mAdapter.getItem((int) id).label)
                            smstone = (String) pair.getKey();
                    }
                    Log.d("APP", "VALUE: ->" + mAdapter.getItem((int) id).label + ":" + smstone);

                    mAdapter.setItem(mAdapter.getPosition((int) id), "check");

                    // The default SMS entry gets no preview; a notice built from the
                    // default_system_sound string is shown instead, and its OK button only
                    // dismisses it.
                    if(smstone.equals("default")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                        alertDialog.setTitle(getString(R.string.notice));
                        alertDialog.setMessage(getString(R.string.default_system_sound));
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();
                    } else
                        AudioWife.getInstance().playResource(smstone);
                }
            }
        });

        return view;
    }

    /**
     * Call before each request: it replaces myNetwork with a new MyNetwork for the given task and
     * makes this fragment its receiver, so the reply reaches getData.
     */
    public void executeServerReq(String task_id) {
        myNetwork = new MyNetwork(task_id, true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String responseJSON) {
        // A reply can arrive after the fragment is detached, when getActivity and getString are no
        // longer usable, so it is dropped.
        if (!isAdded()) return null;
        try {
            JSONObject responseObj = new JSONObject(responseJSON);

            // success 0 shows error_message as a toast; any other value confirms the save and
            // closes the screen. Unparsable replies are only printed.
            Integer status = responseObj.getInt("success");
            if(status == 0) {
                String errorMessage = responseObj.getString("error_message");
                Log.d(TAG, errorMessage);
                Toast.makeText(getActivity(), responseObj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.phone_number_update_return), Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops preview playback when the list is torn down, since the player instance outlives
        // this view.
        AudioWife.getInstance().pause();
    }
}
