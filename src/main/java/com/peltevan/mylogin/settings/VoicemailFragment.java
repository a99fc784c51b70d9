/*
 * Shows whether voicemail is enabled along with new and old message counts, lets the user switch
 * it on or off, and links to the message list and the "record" screen. On creation it sends a
 * "count_vm" request with an empty query, and Save sends "update_voicemail" with enable Y or N.
 * Both replies reach getData through the myNetwork field, which each executeServerReq call
 * replaces. getData tells the two replies apart by whether the reply has an enable key.
 */
package com.peltevan.mylogin.settings;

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

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailFragment extends Fragment implements GetResponse {

    /**
     * Set from the count reply and read when saving.
     */
    private Switch voice_mail;
    /**
     * Kept so getData can find the count text views after onCreateView has returned.
     */
    private View view;
    private MyNetwork myNetwork;

    private static final String TAG = TabHomeActivity.class.getSimpleName();

    public static VoicemailFragment newInstance(Bundle arguments) {
        VoicemailFragment fragment = new VoicemailFragment();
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

        this.view = inflater.inflate(R.layout.fragment_voicemail, container, false);
        getActivity().setTitle(getString(R.string.voice_mail));

        voice_mail = this.view.findViewById(R.id.voice_mail);
        TextView desc = view.findViewById(R.id.footer_desc);
        SpannableString boldDesc = new SpannableString(getString(R.string.voice_mail_desc));
        // Bolds the whole description, from index 0 to its length.
        boldDesc.setSpan(new StyleSpan(Typeface.BOLD), 0, boldDesc.length(), 0);
        desc.setText(boldDesc);

        Button btnsave = (Button) this.view.findViewById(R.id.btn_save);
        btnsave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Must precede getObjectQ, because it replaces myNetwork with the update request.
                executeServerReq("update_voicemail");
                JSONObject Q = new JSONObject();
                try {
                    // Sends the switch state as "Y" when checked and "N" otherwise.
                    if(voice_mail.isChecked())
                        Q.put("enable", "Y");
                    else
                        Q.put("enable", "N");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myNetwork.getObjectQ(Q);
                myNetwork.execute();
            }
        });

        Button btncancel = (Button) this.view.findViewById(R.id.btn_cancel);
        btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        LinearLayout line_new_voicemail = (LinearLayout) this.view.findViewById(R.id.line_new_voicemail);
        // The new and old message rows both open the same voicemaillist screen.
        line_new_voicemail.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabHomeActivity)getActivity()).openNewContentFragment("voicemaillist", null);
            }
        }));

        LinearLayout line_old_voicemail = (LinearLayout) this.view.findViewById(R.id.line_old_voicemail);
        line_old_voicemail.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabHomeActivity)getActivity()).openNewContentFragment("voicemaillist", null);
            }
        }));

        LinearLayout line_setup_voicemail = (LinearLayout) this.view.findViewById(R.id.line_setup_voicemail);
        // Opens the "record" screen through the host activity.
        line_setup_voicemail.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabHomeActivity)getActivity()).openNewContentFragment("record", null);
            }
        }));

        // The count request goes out each time the view is built, with an empty query.
        executeServerReq("count_vm");

        JSONObject Q = new JSONObject();
        myNetwork.getObjectQ(Q);
        myNetwork.execute();

        return this.view;
    }

    public void executeServerReq(String task_id) {
        myNetwork = new MyNetwork(task_id, true, getActivity());
        myNetwork.getResponse = this;
    }

    @Override
    public Void getData(String responseJSON) {
        try {
            JSONObject responseObj = new JSONObject(responseJSON);

            Integer status = responseObj.getInt("success");
            if(status == 0) {
                String errorMessage = responseObj.getString("error_message");
                Log.d(TAG, errorMessage);
                Toast.makeText(getActivity(), responseObj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                // An enable key marks the reply to the save request, which is confirmed with a
                // toast before closing; any other success reply is treated as the count reply.
                if(responseObj.has("enable")) {
                    Toast.makeText(getActivity(), getString(R.string.voice_mail_return), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else {
                    TextView new_message_text = (TextView) this.view.findViewById(R.id.new_message_text);
                    TextView old_message_text = (TextView) this.view.findViewById(R.id.old_message_text);
                    // voicemail 1 checks the switch and shows the counts, so newcount 3 gives the
                    // new_messages text followed by ": 3". Any other value unchecks it and shows
                    // the unavailable text in both fields.
                    if(responseObj.getInt("voicemail") == 1) {
                        voice_mail.setChecked(true);
                        new_message_text.setText(getString(R.string.new_messages) + ": " + responseObj.getInt("newcount"));
                        old_message_text.setText(getString(R.string.old_messages) + ": " + responseObj.getInt("oldcount"));
                    } else {
                        voice_mail.setChecked(false);
                        new_message_text.setText(getString(R.string.unavailable));
                        old_message_text.setText(getString(R.string.unavailable));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
