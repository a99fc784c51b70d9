/*
 * Lets the user pick one voice prompt from MyObject.voicepromptMap, shown as a checked list with a
 * footer that holds an explanation, a save button and a cancel button. The current prompt arrives
 * as a display value under the "VALUE" argument. The chosen prompt is kept as its key in
 * choosed_voiceprompt and updated on each tap. Saving sends that key with the "update_voiceprompt"
 * command, first through a confirmation dialog when the key is the disabling value. getData shows
 * the server's error as a toast, or goes back on success.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsAdapter;
import com.peltevan.mylogin.TabHomeActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicepromptFragment extends Fragment implements GetResponse {

    private SettingsAdapter mAdapter;
    /**
     * Key of the selected prompt, looked up from its display label. It stays null when no label
     * matches the "VALUE" argument and no row has been tapped, and JSONObject.put then leaves the
     * voiceprompt field out of the request.
     */
    private String choosed_voiceprompt=null;
    private MyNetwork myNetwork;

    private static final String TAG = TabHomeActivity.class.getSimpleName();

    public static VoicepromptFragment newInstance(Bundle args) {
        VoicepromptFragment fragment = new VoicepromptFragment();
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

        View v = inflater.inflate(R.layout.fragment_sublist, container, false);
        getActivity().setTitle(getString(R.string.voice_prompt_list));
        LinearLayout layout = (LinearLayout) getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_footer, null);
        TextView footer = layout.findViewById(R.id.footer_desc);
        // The footer text joins the FAQ title and its description with a blank line between them.
        footer.setText(getString(R.string.voice_prompt_faq)+"\n\n"+getString(R.string.voice_prompt_faq_desc));
        Log.d("voiceprompt:",getArguments().getString("VALUE"));
        mAdapter = new SettingsAdapter(getContext(), 0);
        // Rows follow the map's iteration order; a row is checked when its display value equals
        // the "VALUE" argument, which also sets the initial key.
        for (Map.Entry me : MyObject.voicepromptMap.entrySet()) {
            Log.d("item:",me.getKey() + ":" + me.getValue());
            if (me.getValue().equals(getArguments().getString("VALUE"))) {
                mAdapter.addItem((String) me.getValue(), null, "check",null);
                choosed_voiceprompt=MyObject.getObjectKey("voiceprompt",getArguments().getString("VALUE"));
            } else {
                mAdapter.addItem((String) me.getValue(), null, null,null);
            }
        }

        ListView lv = v.findViewById(R.id.list);
        lv.setAdapter(mAdapter);
        lv.addFooterView(layout);
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row reports id -1 and is no prompt.
                if (id < 0) return;
                // Rows the adapter reports as view type 1 are skipped, so tapping them changes
                // neither the check nor the saved key.
                if (mAdapter.getItemViewType(position) != 1) {
                    choosed_voiceprompt= MyObject.getObjectKey("voiceprompt",mAdapter.getItem(position).label);
                    Log.d("APP","VALUE: ->"+mAdapter.getItem(position).label+":"+choosed_voiceprompt);
                    mAdapter.setItem(mAdapter.getPosition(position), "check");
                }
            }
        });

        Button save = layout.findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The constant is compared first, so a null key takes the plain save path instead
                // of throwing.
                if ("a2billing-disable".equals(choosed_voiceprompt)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(VoicepromptFragment.this.getActivity()).create();
                    alertDialog.setTitle(VoicepromptFragment.this.getString(R.string.voice_promot_disabled_title));
                    alertDialog.setMessage(VoicepromptFragment.this.getString(R.string.voice_promot_disabled_desc));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, VoicepromptFragment.this.getString(R.string.continue_to_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both save paths must call executeServerReq before queuing the
                            // payload, because getObjectQ and execute act on the myNetwork it
                            // creates.
                            VoicepromptFragment.this.executeServerReq();
                            JSONObject my_obj = new JSONObject();
                            try {
                                my_obj.put("voiceprompt", VoicepromptFragment.this.choosed_voiceprompt);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            VoicepromptFragment.this.myNetwork.getObjectQ(my_obj);
                            VoicepromptFragment.this.myNetwork.execute();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, VoicepromptFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
                    alertDialog.show();
                    // Fetched after show, since AlertDialog has no buttons before that.
                    Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    nbutton.setTextColor(Color.GRAY);
                } else {
                    VoicepromptFragment.this.executeServerReq();
                    JSONObject my_obj = new JSONObject();
                    try {
                        my_obj.put("voiceprompt", VoicepromptFragment.this.choosed_voiceprompt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    VoicepromptFragment.this.myNetwork.getObjectQ(my_obj);
                    VoicepromptFragment.this.myNetwork.execute();
                }
            }
        });


        Button cancel = layout.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only navigates back; nothing is sent.
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    /**
     * Each save builds a new MyNetwork with this fragment as its response target, so the reply
     * reaches getData.
     */
    public void executeServerReq() {
        myNetwork = new MyNetwork("update_voiceprompt", true, getActivity());

        // implementing link to be called after server responds to the retqrieval request
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String result) {
        // A reply that arrives after detachment is dropped, since getActivity would be null for
        // the toast or the back navigation.
        if (!isAdded()) return null;

        try {
            JSONObject my_obj = new JSONObject(result);
            if (my_obj.getInt("success") == 0) {
                Log.d(TAG, my_obj.getString("error_message"));
                Toast.makeText(getActivity(), my_obj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // Any successful reply leaves the screen; the list is not updated here.
                getActivity().onBackPressed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
