/*
 * Runs a phone keypad screen that starts a SIP account, collects digits in a field the soft
 * keyboard cannot reach, and places or takes calls through pjsua2 wrapper classes. Callbacks from
 * the SIP thread (incoming call, registration, call state, media state, network change) are packed
 * into Messages and posted to a Handler that has this fragment as its callback, and handleMessage
 * acts on them, relaying call events to CurrentcallFragment's handler. The SIP app, account,
 * current call, connectivity receiver and sound player are static, so every instance shares them
 * and they outlive any one fragment. Server requests are built by executeServerReq and started
 * with execute, and their JSON replies come back through getData, which updates tab badges or
 * starts SIP with the returned credentials.
 */
package com.peltevan.mylogin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class KeypadFragment extends Fragment implements View.OnClickListener, Handler.Callback, MyAppObserver, GetResponse {

    private static final String TAG = "KeyPadFragment";
    private View view;
    private EditText phone;
    private TextView status;

    /**
     * Holds at most one active call. makeCall and the incoming-call path set it. handleMessage
     * clears it when the call reaches DISCONNECTED. While it is set, new outgoing calls are
     * ignored, extra incoming calls are dropped, and stopSIP does nothing.
     */
    public static MyCall currentCall;

    /**
     * Created together in startSIP, and only when app is null. stopSIP tears them down and nulls
     * them, so a later startSIP can build a new pair.
     */
    public static MyApp app = null;
    public static MyAccount account = null;
    private MyNetwork myNetwork;
    private TabHomeActivity mActivity;
    public static MyBroadcastReceiver receiver = null;
    public static IntentFilter intentFilter;
    /**
     * Tags the runtime permission requests so that onRequestPermissionsResult can pick out their
     * answers.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private Button delete;
    /**
     * Plays the optional sound named in the arguments. A keypad click stops it, and so does a drag
     * over the screen. playMp3 releases it before replacing it.
     */
    public static MediaPlayer myPlayer;
    /**
     * Takes this fragment as its Callback, so every message the notify methods post ends up in
     * handleMessage on the looper of the thread that built the fragment.
     */
    private final Handler handler = new Handler(this);

    /**
     * onCreate, onCreateView and onClick read getArguments() with no null check, so callers are
     * expected to pass a bundle.
     */
    public static KeypadFragment newInstance(Bundle bundle) {
        KeypadFragment fragment = new KeypadFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver and filter are static, so an instance registers on its activity only while
        // none is set. onDestroy unregisters and clears it.
        if (receiver == null) {
            receiver = new MyBroadcastReceiver();
            intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(receiver, intentFilter);
        }

        // If USERNAME or PASSWORD is missing, startSIP shows the network-problem toast instead of
        // creating an account.
        startSIP(getArguments().getString("USERNAME"), getArguments().getString("PASSWORD"));

        // The value "default" plays the system notification sound. Any other non-empty value is
        // taken as the name of a raw resource for playMp3. A missing or empty value plays nothing.
        if (getArguments().getString("sound") != null && getArguments().getString("sound").length() > 0) {
            String sound = getArguments().getString("sound");
            if (sound.equals("default")) {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getContext().getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                playMp3(sound);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_keypad, container, false);

        phone = (EditText) view.findViewById(R.id.phone);
        // TYPE_NULL keeps the soft keyboard away, so the number changes only through input and
        // delete while the cursor can still be placed by touch.
        phone.setInputType(InputType.TYPE_NULL);

        status = (TextView) view.findViewById(R.id.status);

        // Each of these buttons carries its character in its view tag, and onClick passes that tag
        // to input.
        view.findViewById(R.id.dialNum0).setOnClickListener(this);
        view.findViewById(R.id.dialNum1).setOnClickListener(this);
        view.findViewById(R.id.dialNum2).setOnClickListener(this);
        view.findViewById(R.id.dialNum3).setOnClickListener(this);
        view.findViewById(R.id.dialNum4).setOnClickListener(this);
        view.findViewById(R.id.dialNum5).setOnClickListener(this);
        view.findViewById(R.id.dialNum6).setOnClickListener(this);
        view.findViewById(R.id.dialNum7).setOnClickListener(this);
        view.findViewById(R.id.dialNum8).setOnClickListener(this);
        view.findViewById(R.id.dialNum9).setOnClickListener(this);
        view.findViewById(R.id.dialx).setOnClickListener(this);
        view.findViewById(R.id.dialj).setOnClickListener(this);

        view.findViewById(R.id.callp).setOnClickListener(this);
        view.findViewById(R.id.dialcall).setOnClickListener(this);
        view.findViewById(R.id.dialinfo).setOnClickListener(this);
        view.findViewById(R.id.dialsms).setOnClickListener(this);
        delete = (Button) view.findViewById(R.id.delete);
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View anchor) {
                // A long press empties the whole field. Returning false leaves the event
                // unconsumed.
                phone.setText("");
                return false;
            }
        });

        // The drag listener is added only when a sound was requested. It stops playback on
        // ACTION_MOVE and consumes every touch on the root view by returning true.
        if (getArguments().getString("sound") != null && getArguments().getString("sound").length() > 0) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE && myPlayer != null && myPlayer.isPlaying()) {
                        myPlayer.stop();
                    }
                    return true;
                }
            });
        }

        // Starts the "mytabbar" request. A reply that carries badge_2 updates the recents and
        // settings tab titles in getData.
        executeServerReq("mytabbar");
        myNetwork.execute();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity stays null under any other host. getData checks it before touching tabs.
        if (context instanceof TabHomeActivity) {
            mActivity = (TabHomeActivity) context;
        }
    }

    /**
     * Does anything beyond the final request only while MyApp.ep is null. It reads the saved
     * username and tdata from private preferences. If the username passes the email check and
     * tdata is non-empty, it sends them in an "autologin" request. A reply without badge_2 goes to
     * getData, which stores regioncode and calls startSIP with the returned credentials when
     * success is 1.
     */
    public void AutoSIP() {
        String userName = "", tdata = "";
        if (MyApp.ep == null) {
            try {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.peltevan.mylogin.keys", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    userName = sharedPreferences.getString("username", "");
                    tdata = sharedPreferences.getString("tdata", "");
                    if (!userName.isEmpty() && MyObject.isEmailValid(userName) && !tdata.isEmpty()) {
                        executeServerReq("autologin");
                        JSONObject jobj = new JSONObject();
                        try {
                            jobj.put("username", userName);
                            jobj.put("tdata", tdata);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        myNetwork.getObjectQ(jobj);
                        // The autologin task has to be started here, before the executeServerReq
                        // below replaces myNetwork with the mytabbar request.
                        myNetwork.execute();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Runs in every case, even after an exception was swallowed above, for example when
        // getContext returned null.
        executeServerReq("mytabbar");
        myNetwork.execute();
    }


    /**
     * The app is built only once. A later call while app exists keeps the old account, whatever
     * credentials are passed. If account is null after init, or either credential is null, the
     * user gets the network-problem toast and nothing else happens.
     */
    public void startSIP(final String username, final String password) {
        if (username != null && password != null) {
            if (app == null) {
                app = new MyApp();
                account = app.init(this, username, password);
            }
            if (account == null) {
                Toast.makeText(MyApplication.getContext(), getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(MyApplication.getContext(), getString(R.string.network_problem), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while a call is active. The account is first removed from the app and its
     * native object deleted, and only then is the app deinitialised. The fields are nulled so
     * startSIP can rebuild them.
     */
    public void stopSIP() {
        if (currentCall == null) {
            if (account != null && app != null) {
                app.delAcc(account);
                account.delete();
                account = null;
            }
            if (app != null) {
                app.deinit();
                app = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called for its side effect of prompting for missing audio and SIP permissions when the
        // screen starts. The result changes nothing after this point.
        if (!mayRequestAudio()) {
            return;
        }
    }

    /**
     * Runs after each permission answer. If a "number" argument exists, it shows that number with
     * a notice whose OK button switches to tab index 3. Otherwise it falls through to
     * displayNotice. Any exception, such as a detached fragment, is swallowed.
     */
    public void displayMessage() {
        try {
            if (getArguments().getString("number") != null && getArguments().getString("number").length() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.phone_number) + ": " + getArguments().getString("number"));
                alertDialog.setMessage(getString(R.string.new_phone_number_notice));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((TabHomeActivity) getActivity()).selectPage(3);
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                displayNotice();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows only while the application's dial-notice flag is set, and clears the flag once shown,
     * so it appears once per flag. The message depends on the region code. An empty code gives the
     * no-prefix text. US or CA gives the US local and international texts. IN gives the
     * other-local and India texts. Any other code, for example "GB", gives the two other texts.
     */
    public void displayNotice() {
        try {
            MyApplication myApplication = (MyApplication) getActivity().getApplication();
            if (myApplication.getDialNotice()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.dial_number_notice));
                if (Singleton.getInstance().getRegStr().isEmpty() == true) {
                    alertDialog.setMessage(
                            getString(R.string.dial_no_auto_prefix) + "\n\n" +
                                    getString(R.string.dial_check_more)
                    );
                } else {
                    if (Singleton.getInstance().getRegStr().equals("US") == true || Singleton.getInstance().getRegStr().equals("CA") == true) {
                        alertDialog.setMessage(
                                getString(R.string.dial_auto_prefix_local_us) + "\n\n" +
                                        getString(R.string.dial_auto_prefix_int_us) + "\n\n" +
                                        getString(R.string.dial_check_more)
                        );
                    } else {
                        if (Singleton.getInstance().getRegStr().equals("IN") == true) {
                            alertDialog.setMessage(
                                    getString(R.string.dial_auto_prefix_local_other) + "\n\n" +
                                            getString(R.string.dial_auto_prefix_int_in) + "\n\n" +
                                            getString(R.string.dial_check_more)
                            );
                        } else {
                            alertDialog.setMessage(
                                    getString(R.string.dial_auto_prefix_local_other) + "\n\n" +
                                            getString(R.string.dial_auto_prefix_int_other) + "\n\n" +
                                            getString(R.string.dial_check_more)
                            );
                        }
                    }
                }
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                myApplication.setDialNotice(false);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        // Every keypad click stops a sound that is still playing before handling the button.
        if (getArguments().getString("sound") != null && getArguments().getString("sound").length() > 0) {
            if (myPlayer != null && myPlayer.isPlaying()) {
                myPlayer.stop();
            }
        }
        switch (v.getId()) {
            case R.id.delete:
                delete();
                break;
            case R.id.dialNum0:
                input(v.getTag().toString());
                break;
            case R.id.dialNum1:
                input(v.getTag().toString());
                break;
            case R.id.dialNum2:
                input(v.getTag().toString());
                break;
            case R.id.dialNum3:
                input(v.getTag().toString());
                break;
            case R.id.dialNum4:
                input(v.getTag().toString());
                break;
            case R.id.dialNum5:
                input(v.getTag().toString());
                break;
            case R.id.dialNum6:
                input(v.getTag().toString());
                break;
            case R.id.dialNum7:
                input(v.getTag().toString());
                break;
            case R.id.dialNum8:
                input(v.getTag().toString());
                break;
            case R.id.dialNum9:
                input(v.getTag().toString());
                break;
            case R.id.callp:
                // Lengths 5 through 20 inclusive are dialled. "1234" gets the error toast and
                // "12345" is dialled.
                if ((phone.getText().toString().length() < 5) || (phone.getText().toString().length() > 20)) {
                    Toast.makeText(getActivity(), getString(R.string.dial_number_error), Toast.LENGTH_LONG).show();
                } else {
                    makeCall(phone.getText().toString());
                }
                break;
            case R.id.dialcall:
                if ((phone.getText().toString().length() < 5) || (phone.getText().toString().length() > 20)) {
                    Toast.makeText(getActivity(), getString(R.string.dial_number_error), Toast.LENGTH_LONG).show();
                } else {
                    makeCall(phone.getText().toString());
                }
                break;
            case R.id.dialinfo:
                // Dials the fixed two-character "*0" without the length check that the call
                // buttons apply.
                makeCall("*0");
                break;
            case R.id.dialx:
                input(v.getTag().toString());
                break;
            case R.id.dialj:
                input(v.getTag().toString());
                break;
            case R.id.dialsms:
                Bundle bundle = new Bundle();
                // The current text is passed as VALUE only when something has been typed.
                // Otherwise the sms screen gets an empty bundle.
                if (phone.getText().toString().length() >= 1)
                    bundle.putString("VALUE", phone.getText().toString());
                ((TabHomeActivity) getActivity()).openNewContentFragment("sms", bundle);
                break;
        }
    }

    /**
     * Inserts at the selection start and moves the cursor one place right, which matches a
     * one-character tag. Both halves are cut at the selection start, so selected text is kept
     * rather than replaced. Example: "123" with the cursor at 1 and value "9" gives "1923" with
     * the cursor at 2.
     */
    private void input(String value) {
        int cursor_before = phone.getSelectionStart();
        String phoneStr = phone.getText().toString();
        phone.setText(phoneStr.substring(0, cursor_before) + value + phoneStr.substring(phone.getSelectionStart(), phoneStr.length()));
        phone.setSelection(cursor_before + 1, cursor_before + 1);
    }

    /**
     * Removes the character before the cursor. At position 0 nothing changes. Example: "1923" with
     * the cursor at 2 becomes "123" with the cursor at 1.
     */
    private void delete() {
        int cursor_before = phone.getSelectionStart();
        if (cursor_before > 0) {
            String phoneStr = phone.getText().toString();
            phone.setText(phoneStr.substring(0, cursor_before - 1) + phoneStr.substring(phone.getSelectionStart(), phoneStr.length()));
            phone.setSelection(cursor_before - 1, cursor_before - 1);
        }
    }

    /**
     * Checks run in this order: empty number, then no account (toast), then missing permissions
     * (mayRequestAudio prompts), then a call already active. The last case returns silently. The
     * number and the typed text are left alone until the call has actually been placed.
     */
    public void makeCall(String calleduri) {
        if (calleduri == null || calleduri.length() == 0) {
            return;
        }

        if (account == null) {
            Toast.makeText(getActivity(), getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            return;
        }

        if (!mayRequestAudio()) {
            return;
        }

        if (currentCall != null) {
            return;
        }

        // -1 is pjsua2's invalid call id, so this object becomes a new outgoing call rather than
        // wrapping an existing one.
        MyCall call = new MyCall(account, -1);
        // Passing true makes the operation use the default call settings.
        CallOpParam prm = new CallOpParam(true);
        try {
            // The URI is "sip:" plus the number plus a fixed domain. For example, "5551234"
            // becomes "sip:5551234@" followed by that domain.
            call.makeCall("sip:" + calleduri + "@sip.voip.example", prm);
        } catch (Exception ex) {
            // The failed call never became currentCall, so its native object is deleted here. The
            // typed number stays in the field.
            call.delete();
            Toast.makeText(getActivity(), getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            return;
        }
        phone.setText("");
        currentCall = call;
        Bundle bundle = new Bundle();
        bundle.putString("number", calleduri);
        ((TabHomeActivity) getActivity()).openNewContentFragment("currentcall", bundle);
    }

    // Handler message
    public class MSG_TYPE {
        /**
         * Message code 0 is not listed here. handleMessage treats what == 0 as a full shutdown.
         */
        public final static int INCOMING_CALL = 1;
        public final static int CALL_STATE = 2;
        public final static int REG_STATE = 3;
        public final static int BUDDY_STATE = 4;
        public final static int CALL_MEDIA_STATE = 5;
        public final static int CHANGE_NETWORK = 6;
    }

    /**
     * Returns true for each code it knows, so the Handler stops there. Unknown codes return false,
     * and the Handler falls back to its own handleMessage.
     */
    public boolean handleMessage(Message m) {
        // Deinitialises SIP, finishes the activity and kills this process, so nothing after
        // killProcess runs.
        if (m.what == 0) {
            app.deinit();
            getActivity().finish();
            Runtime.getRuntime().gc();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (m.what == MSG_TYPE.CALL_STATE) {
            /* Notify Call Fragment */
            CallInfo ci = (CallInfo) m.obj;

            // Forward event to currently active call
            if (currentCall == null ||
                    ci == null ||
                    ci.getId() != currentCall.getId()) {
                return true;
            }

            // The call screen gets the event only if it has published handler_. The disconnect
            // cleanup below runs either way.
            if (CurrentcallFragment.handler_ != null) {
                Message msg2 = Message.obtain(CurrentcallFragment.handler_,
                        MSG_TYPE.CALL_STATE, ci);
                msg2.sendToTarget();
            }

            // Call is terminated
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // Deleting and nulling the current call frees the slot, so makeCall and the next
                // incoming call are accepted again.
                currentCall.delete();
                currentCall = null;
            }
        } else if (m.what == MSG_TYPE.CALL_MEDIA_STATE) {
            if (CurrentcallFragment.handler_ != null) {
                Message msg2 = Message.obtain(CurrentcallFragment.handler_,
                        MSG_TYPE.CALL_MEDIA_STATE,
                        null);
                msg2.sendToTarget();
            }
        } else if (m.what == MSG_TYPE.REG_STATE) {
            // The text was built by notifyRegState. The instanceof check is false while status is
            // still null, before the view exists.
            String msgStr = (String) m.obj;
            if (status instanceof TextView) {
                status.setText(msgStr);
            }
        } else if (m.what == MSG_TYPE.INCOMING_CALL) {
            // If a call is already active, the new call is deleted without being answered.
            // Otherwise it is answered with 180 Ringing, becomes currentCall, and the call screen
            // opens on tab 0 with "incoming" set to "yes". A failed ringing answer is ignored.
            MyCall call = (MyCall) m.obj;
            CallOpParam prm = new CallOpParam();

            if (currentCall != null) {
                call.delete();
            } else {
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                try {
                    call.answer(prm);
                } catch (Exception ignored) {
                }
                try {
                    // The number is the text between the first ':' and the '@', so "sip:1234@host"
                    // gives "1234". Without an '@', substring throws, the catch skips the rest,
                    // currentCall stays unset and the call is released.
                    String incomingcall = call.getInfo().getRemoteUri().substring(call.getInfo().getRemoteUri().indexOf(":") + 1, call.getInfo().getRemoteUri().indexOf("@"));
                    Log.d("call info", call.getInfo().getLocalUri() + ":" + call.getInfo().getRemoteUri());
                    currentCall = call;
                    Bundle bundle = new Bundle();
                    bundle.putString("number", incomingcall);
                    bundle.putString("incoming", "yes");
                    ((TabHomeActivity) getActivity()).selectPage(0);
                    ((TabHomeActivity) getActivity()).openNewContentFragment("currentcall", bundle);
                } catch (Exception ignored) {
                    // If the failure came after currentCall was set, for example from the activity
                    // calls, the call is kept because it is already the current one.
                    if (currentCall != call)
                        call.delete();
                }
            }
        } else if (m.what == MSG_TYPE.CHANGE_NETWORK) {
            // Let the SIP stack react to the network change while the app is in the foreground
            if (app != null && Foreground.get().isForeground()) {
                app.handleNetworkChange();
            }
        } else {
            // Unrecognised message codes are left for the Handler to deal with.
            return false;
        }

        return true;
    }

    /* Notification from thread that an incoming call is received */
    public void notifyIncomingCall(MyCall call) {

        // Runs on the SIP thread. When permissions are missing, no message is posted and
        // handleMessage never sees this call.
        if (!mayRequestAudio()) {
            return;
        }

        /* Forward the call to the UI handler */
        Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
        m.sendToTarget();
    }

    /* Notification from thread that regstate has changed */
    public void notifyRegState(final pjsip_status_code code, final String reason,
                               final int expiration) {
        // An expiration of 0 means the event was an unregistration. The SIP status code is divided
        // by 100, so 200 gives 2 and reads as successful, while 403 gives 4 and reads as failed,
        // with the reason appended. The text goes to the UI thread as a REG_STATE message.
        String statusText = "";
        if (expiration == 0) {
            statusText += getString(R.string.unregistration);
        } else {
            statusText += getString(R.string.registration);
        }
        final int statusCode = code.swigValue() / 100;
        if (statusCode == 2) {
            statusText += " " + getString(R.string.successful);
        } else {
            statusText += " " + getString(R.string.failed) + ": " + reason;
        }
        Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, statusText);
        m.sendToTarget();
    }

    /* Notification that call state has changed. DO NOT do GUI manipulation
     * in this callback, the notification is executed from SIP thread, so
     * to do thing with GUI (e.g. updating widget) it MUST post a message
     * to the GUI (main) thread!
     */
    public void notifyCallState(MyCall call) {
        // This runs on the SIP thread. Calls other than the current one are ignored, and a failing
        // getInfo drops the event.
        // currentCall is read once, as the UI thread may clear it at any time.
        MyCall current = currentCall;
        if (current == null || call.getId() != current.getId()) {
            return;
        }

        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
            return;
        }
        if (ci == null) {
            return;
        }

        /* Forward the message to the UI handler */
        Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
        // handleMessage checks the id against currentCall again, because the current call can
        // change between this post and its handling.
        m.sendToTarget();
    }

    /* Notification when call's media state has changed. */
    public void notifyCallMediaState(MyCall call) {
        /* Forward the message to the UI handler */
        Message m = Message.obtain(handler, MSG_TYPE.CALL_MEDIA_STATE, null);
        // The call itself is not sent. The media-state message carries no payload, and
        // handleMessage only relays it to the call screen.
        m.sendToTarget();
    }

    @Override
    public void notifyChangeNetwork() {
        // Posting rather than acting directly sends network changes through handleMessage, which
        // reacts only while the app is in the foreground.
        Message m = Message.obtain(handler, MSG_TYPE.CHANGE_NETWORK, null);
        m.sendToTarget();
    }

    /**
     * Returns true on versions before M, and when both permissions are granted. If any missing
     * permission needs no rationale, an OK/Cancel dialog names it, OK requests every missing
     * permission, and the method returns false. If each missing permission does need a rationale,
     * the method requests them directly and still returns true. Example: RECORD_AUDIO missing with
     * no rationale gives "You need to grant access to Use Audio" and false.
     */
    private boolean mayRequestAudio() {
        List<String> listPermissionsNeeded = new ArrayList<String>();
        List<String> listDeniedPermission = new ArrayList<String>();
        final List<String> listPermission;

        if (!addPermission(listPermissionsNeeded, Manifest.permission.RECORD_AUDIO)) {
            listDeniedPermission.add("Use Audio");
        }
        if (!addPermission(listPermissionsNeeded, "android.permission.USE_SIP")) {
            listDeniedPermission.add("Use SIP");
        }

        if (listPermissionsNeeded.size() > 0) {
            listPermission = listPermissionsNeeded;
            if (listDeniedPermission.size() > 0) {
                // The denied names are joined with commas, for example "Use Audio, Use SIP".
                String message = "You need to grant access to " + listDeniedPermission.get(0);
                for (int i = 1; i < listDeniedPermission.size(); i++) {
                    message = message + ", " + listDeniedPermission.get(i);
                }
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(listPermission.toArray(new String[listPermission.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
                return false;
            }
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }

        return true;
    }

    /**
     * Below M, permissions are granted at install, so the method reports true. A permission that
     * is not granted is added to the list. The result is false only when Android says no rationale
     * should be shown for it.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        /* Only for Android M and later */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

            permissionsList.add(permission);
            //notStop sip when request permission. The flag is set on this fragment's own home, which a
            // recreated home asks for before Foreground knows it.
            ((TabHomeActivity) getActivity()).setNoStopSIP(true);

            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * Uses the platform AlertDialog. The negative button exists only after show(), so its grey
     * colour is set afterwards. Cancel has no listener and just closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        android.app.AlertDialog dialog =
                new android.app.AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("OK", onClickListener)
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }

    /**
     * Both permissions start as granted and are overwritten only by the results actually returned,
     * so a permission left out of the request counts as granted. displayMessage runs whichever
     * toast appears. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                Map<String, Integer> perms = new HashMap<>();

                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put("android.permission.USE_SIP", PackageManager.PERMISSION_GRANTED);

                // The arrays are parallel. If they come back empty, as Android does when a request
                // is interrupted, both entries keep their seeded value and the granted toast
                // shows.
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get("android.permission.USE_SIP") == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MyApplication.getContext(), getString(R.string.permission_audio), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MyApplication.getContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                displayMessage();
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Reports a change only when the active network's extra-info name differs from the one last
     * seen. The first connection after startup, or after an empty name was stored, only records
     * its name.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Stays empty until a network has been seen. Trace: "A" is stored without a report. "B" is
         * reported and stored. A null name is not reported and stores "". A later "C" then counts
         * as a first connection again.
         */
        private String conn_name = "";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkChange(context)) {
                notifyChangeNetwork();
            }
        }

        private boolean isNetworkChange(Context context) {
            ConnectivityManager conn_mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network_info = conn_mgr.getActiveNetworkInfo();

            boolean is_changed = false; // the first connection is never reported as a change
            if (network_info != null && network_info.isConnectedOrConnecting() &&
                    (conn_name != null && !conn_name.equalsIgnoreCase(""))) { // when has connection and this is not first connection
                String tmp_name = network_info.getExtraInfo();
                if (tmp_name != null && !tmp_name.equalsIgnoreCase(conn_name)) {
                    is_changed = true;
                }

                // save connection name
                conn_name = (tmp_name == null ? "" : tmp_name);
            } // on the first connection, only remember its name
            else if ((conn_name == null || conn_name.equalsIgnoreCase("")) && network_info != null) {
                // A null network info, meaning no connection, leaves the remembered name
                // untouched.
                conn_name = network_info.getExtraInfo();
            }

            return is_changed;
        }
    }

    /**
     * Each call replaces myNetwork with a new request for the given service, answering to this
     * fragment. The caller must execute it before the next request replaces it.
     */
    public void executeServerReq(String service) {
        myNetwork = new MyNetwork(service, false, getActivity());
        myNetwork.getResponse = this;
    }

    /**
     * A success of 0 logs error_message and shows the network toast. A non-zero reply with badge_2
     * updates tab titles. A reply without badge_2 stores email, and only when success is exactly 1
     * also stores regioncode and starts SIP. JSON errors are printed and swallowed, and null is
     * always returned.
     */
    @Override
    public Void getData(String result) {
        try {
            JSONObject response = new JSONObject(result);
            int success = response.getInt("success");

            if (success == 0) {
                Log.d(TAG, response.getString("error_message"));
                Toast.makeText(MyApplication.getContext(), getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            } else {
                if (response.has("badge_2")) {
                    if (Integer.parseInt(response.getString("badge_2")) > 0
                            && mActivity != null
                            && isAdded()) {
                        // Every count above 9 uses the map entry keyed "10", so 15 is shown the
                        // same way as 10.
                        if (Integer.parseInt(response.getString("badge_2")) > 9) {
                            mActivity.tabLayout.getTabAt(2).setText(getString(R.string.recents) + " " + MyObject.getValueMap(MyObject.numberMap, "10"));
                        } else {
                            mActivity.tabLayout.getTabAt(2).setText(getString(R.string.recents) + " " + MyObject.getValueMap(MyObject.numberMap, response.getString("badge_2")));
                        }
                        // The recents fragment is refreshed now if its tab is showing. Otherwise
                        // it is only marked for update.
                        if (mActivity.tabLayout.getSelectedTabPosition() == 2) {
                            mActivity.recentcallsFragment.refreshRecentcalls();
                        } else {
                            mActivity.recentcallsFragment.is_update = true;
                        }
                    }
                    // badge_3 is read only when badge_2 is present. A reply with badge_2 but no
                    // badge_3 throws here and ends in the catch after the recents tab has been
                    // handled.
                    if (Integer.parseInt(response.getString("badge_3")) > 0
                            && mActivity != null
                            && isAdded()) {
                        if (Integer.parseInt(response.getString("badge_3")) > 9) {
                            mActivity.tabLayout.getTabAt(3).setText(getString(R.string.settings) + " " + MyObject.getValueMap(MyObject.numberMap, "10"));
                        } else {
                            mActivity.tabLayout.getTabAt(3).setText(getString(R.string.settings) + " " + MyObject.getValueMap(MyObject.numberMap, response.getString("badge_3")));
                        }
                        if (mActivity.tabLayout.getSelectedTabPosition() == 3) {
                            mActivity.settingsFragment.refreshSettings();
                        } else {
                            mActivity.settingsFragment.is_update = true;
                        }
                    }
                } else {
                    Singleton.getInstance().setGblStr(response.getString("email"));

                    // Other non-zero success values store the email but do not start SIP.
                    if (success == 1) {
                        Singleton.getInstance().setRegStr(response.getString("regioncode"));
                        startSIP(response.getString("username"), response.getString("password"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The name is looked up as a raw resource in this package. An identifier of 0 means no such
     * resource exists, and nothing plays.
     */
    private void playMp3(String name) {
        if (getResources().getIdentifier(name, "raw", getActivity().getPackageName()) != 0) {
            // The player of an earlier sound is released before it is replaced.
            if (myPlayer != null)
                myPlayer.release();
            myPlayer = MediaPlayer.create(getActivity(), getResources().getIdentifier(name, "raw", getActivity().getPackageName()));
            myPlayer.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Any failure to unregister, such as getActivity returning null, is swallowed so that
            // the static field below is still cleared.
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            // Cleared, so the next instance's onCreate registers a receiver again.
            receiver = null;
        }
    }
}
