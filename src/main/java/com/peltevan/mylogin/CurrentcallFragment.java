/*
 * Runs the in-call screen for one pjsua2 call held in KeypadFragment.currentCall, in incoming
 * (answer/reject) or ongoing (hang-up, mute, speaker, keypad) layout depending on the "incoming"
 * argument. Call-state messages are posted to the static handler_, which this instance sets to its
 * own handler on creation; handleMessage passes each CallInfo to updateCallState, which relabels
 * the buttons, shows the state and, on disconnect, leaves the screen after two seconds. A
 * self-reposting runnable on timerHandler shows the elapsed time each second from startTime.
 * Hang-up and disconnect both flag the settings and recent-calls screens to reload.
 */
package com.peltevan.mylogin;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

public class CurrentcallFragment extends Fragment implements OnClickListener, Handler.Callback {

    Button buttonHangup;
    /**
     * Static, so the microphone and speaker calls act on the one system audio service shared by
     * every instance.
     */
    static AudioManager audioManager;
    /**
     * Holds the most recent CallInfo from either the initial read or a CALL_STATE message.
     */
    private static CallInfo lastCallInfo;
    /**
     * Constructed with this fragment as its Callback, so messages posted through handler_ run
     * handleMessage on the thread that created the fragment.
     */
    private final Handler handler = new Handler(this);
    /**
     * Points at the latest instance's handler. It is set to null on reject, on hang-up and when
     * that instance is destroyed.
     */
    public static Handler handler_;
    /**
     * The moment the timer counts from; it is set when an outgoing call's view is built or when an
     * incoming call is answered.
     */
    long startTime = 0;
    private boolean speaker_on = false;
    private boolean mute_on = false;
    private TextView status, duration;

    //runs without a timer by reposting this handler at the end of the runnable
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Example: 3,725,000 ms gives 3725 s, 62 min and 1 h; the remainders give 5 s and 2
            // min, shown as "01:02:05".
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            int hours = minutes / 60;
            seconds = seconds % 60;
            minutes = minutes % 60;

            duration.setText(getString(R.string.duration) + ": " + String.format("%02d:%02d:%02d", hours, minutes, seconds));

            // Reposting itself keeps the display running until removeCallbacks is called with this
            // runnable.
            timerHandler.postDelayed(this, 1000);
        }
    };

    public static CurrentcallFragment newInstance(Bundle args) {
        CurrentcallFragment fragment = new CurrentcallFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance's handler so that call-state messages reach the newest screen.
        handler_ = handler;
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The audio mode is switched to in-call as soon as the fragment is created, before any
        // view exists.
        audioManager.setMode(AudioManager.MODE_IN_CALL);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_current_call, container, false);
        getActivity().setTitle(getString(R.string.current_call));

        status = (TextView) view.findViewById(R.id.status);
        duration = (TextView) view.findViewById(R.id.duration);
        TextView number = (TextView) view.findViewById(R.id.number);
        // Requires arguments with a "number" entry; the "incoming" entry only needs to be present.
        number.setText(getArguments().getString("number"));

        buttonHangup = (Button) view.findViewById(R.id.btn_hangup);

        final LinearLayout numberpad = (LinearLayout) view.findViewById(R.id.numberpad);

        final LinearLayout ongoingCall = (LinearLayout) view.findViewById(R.id.ongoing_call);

        final LinearLayout incomingCall = (LinearLayout) view.findViewById(R.id.incoming_call);

        if (getArguments().getString("incoming") != null) {

            ongoingCall.setVisibility(View.INVISIBLE);
            incomingCall.setVisibility(View.VISIBLE);
        } else {
            ongoingCall.setVisibility(View.VISIBLE);
            incomingCall.setVisibility(View.INVISIBLE);

            // For an outgoing call the timer starts when the screen is built, not when the far end
            // answers.
            startTime = System.currentTimeMillis();
            timerHandler.postDelayed(timerRunnable, 0);
        }

        // Reads the call's state once at start so the screen does not wait for the first message;
        // a failing getInfo only prints the error and leaves the layout defaults.
        if (KeypadFragment.currentCall != null) {
            try {
                lastCallInfo = KeypadFragment.currentCall.getInfo();

                updateCallState(lastCallInfo);
            } catch (Exception e) {
                System.out.println(e);
            }
        }

        Button answerButton = (Button) view.findViewById(R.id.btn_answer);
        answerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (KeypadFragment.myPlayer != null && KeypadFragment.myPlayer.isPlaying())
                    KeypadFragment.myPlayer.stop();

                // Answers with SIP 200 OK. The timer and layout switch run only if answer succeeds.
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                try {
                    // With no current call the thrown exception is caught here too, so the screen
                    // stays on the incoming layout.
                    KeypadFragment.currentCall.answer(prm);
                } catch (Exception e) {
                    System.out.println(e);
                    return;
                }
                startTime = System.currentTimeMillis();
                timerHandler.postDelayed(timerRunnable, 0);
                incomingCall.setVisibility(View.INVISIBLE);
                ongoingCall.setVisibility(View.VISIBLE);
            }
        });

        Button rejectButton = (Button) view.findViewById(R.id.btn_reject);
        rejectButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (KeypadFragment.myPlayer != null && KeypadFragment.myPlayer.isPlaying())
                    KeypadFragment.myPlayer.stop();
                // Cleared before hanging up so that state messages the hang-up triggers no longer
                // reach this screen.
                handler_ = null;

                if (KeypadFragment.currentCall != null) {
                    CallOpParam prm = new CallOpParam();
                    // Rejects with SIP 486 Busy Here, while the hang-up button uses 603 Decline.
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                    try {
                        KeypadFragment.currentCall.hangup(prm);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }

                // The timer stops before leaving so the runnable no longer updates the view.
                timerHandler.removeCallbacks(timerRunnable);

                getActivity().onBackPressed();
            }
        });

        buttonHangup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (KeypadFragment.myPlayer != null && KeypadFragment.myPlayer.isPlaying())
                    KeypadFragment.myPlayer.stop();
                handler_ = null;
                if (KeypadFragment.currentCall != null) {
                    CallOpParam prm = new CallOpParam();
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                    try {
                        KeypadFragment.currentCall.hangup(prm);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }

                // Both tab screens are flagged before leaving, so they reload when next shown.
                timerHandler.removeCallbacks(timerRunnable);
                ((TabHomeActivity) getActivity()).settingsFragment.is_update = true;
                ((TabHomeActivity) getActivity()).recentcallsFragment.is_update = true;
                // Leaves the screen one second later, without holding the main thread.
                timerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            getActivity().onBackPressed();
                    }
                }, 1000);
            }
        });

        final Button muteButton = (Button) view.findViewById(R.id.btn_mute);

        // The button label starts from the device's real mute state, which may have been set
        // before this screen opened.
        if (audioManager.isMicrophoneMute()) {
            mute_on = true;
            muteButton.setText(getString(R.string.mute_on));
        }
        else {
            mute_on = false;
            muteButton.setText(getString(R.string.mute_off));
        }
        muteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mute_on tracks the state locally, so each tap flips both the microphone and the
                // label.
                if (mute_on) {
                    audioManager.setMicrophoneMute(false);
                    muteButton.setText(getString(R.string.mute_off));
                    mute_on = false;
                } else {
                    audioManager.setMicrophoneMute(true);
                    muteButton.setText(getString(R.string.mute_on));
                    mute_on = true;
                }
            }
        });

        Button numberButton = (Button) view.findViewById(R.id.btn_numberpad);
        numberButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only VISIBLE and INVISIBLE are swapped; a keypad in any other state stays as it
                // is.
                if (numberpad.getVisibility() == View.VISIBLE)
                    numberpad.setVisibility(View.INVISIBLE);
                else if (numberpad.getVisibility() == View.INVISIBLE)
                    numberpad.setVisibility(View.VISIBLE);
            }
        });

        final Button speakerButton = (Button) view.findViewById(R.id.btn_speaker);

        // As with mute, the label starts from the device's actual speakerphone state.
        if (audioManager.isSpeakerphoneOn()) {
            speaker_on = true;
            speakerButton.setText(getString(R.string.speaker_on));
        } else {
            speaker_on = false;
            speakerButton.setText(getString(R.string.speaker_off));
        }

        speakerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (speaker_on) {
                    audioManager.setSpeakerphoneOn(false);
                    speakerButton.setText(getString(R.string.speaker_off));
                    speaker_on = false;
                } else {
                    audioManager.setSpeakerphoneOn(true);
                    speakerButton.setText(getString(R.string.speaker_on));
                    speaker_on = true;
                }
            }
        });

        Button backButton = (Button) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                numberpad.setVisibility(View.INVISIBLE);
            }
        });

        // The twelve keypad keys share one listener: this fragment's onClick.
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

        return view;
    }

    /**
     * Every keypad case does the same thing: the key's own label text is sent as the tone, so a
     * label change in the layout changes the tone sent. Other views fall to default and do
     * nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialNum0:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum1:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum2:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum3:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum4:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum5:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum6:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum7:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum8:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialNum9:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialj:
                input(((TextView) view).getText().toString());
                break;
            case R.id.dialx:
                input(((TextView) view).getText().toString());
                break;
            default:
                break;
        }
    }

    private void input(String digit) {
        Log.d("DTMF:", digit);
        // Tones are sent only while a call exists and is active; any error from dialDtmf is
        // dropped.
        if (KeypadFragment.currentCall != null && KeypadFragment.currentCall.isActive()) {
            try {
                KeypadFragment.currentCall.dialDtmf(digit);
            } catch (Exception e) {
            }
        }
    }

    /**
     * CALL_STATE carries a CallInfo in obj and updates the screen. CALL_MEDIA_STATE is consumed
     * without action. Any other message returns false as unhandled.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case KeypadFragment.MSG_TYPE.CALL_STATE:
                // The sender must put a CallInfo in obj; the cast fails on anything else.
                lastCallInfo = (CallInfo) msg.obj;

                updateCallState(lastCallInfo);
                break;
            case KeypadFragment.MSG_TYPE.CALL_MEDIA_STATE:
                return true;
            default:
                return false;
        }
        return true;
    }

    private void updateCallState(CallInfo ci) {
        // update buttons
        if (ci == null) {
            buttonHangup.setText(getString(R.string.done));
            getString(R.string.call_disconnected);
            return;
        }

        String stateStr = "";
        // pjsip invite states rise numerically as the call progresses, so any state below
        // CONFIRMED means the call is not yet answered.
        if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            // Call not yet confirmed
            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                // In the server (UAS) role the call is incoming, so a fixed label replaces pjsip's
                // state text; an outgoing call shows that text and offers Cancel.
                stateStr = getString(R.string.incoming_call);
            } else {
                buttonHangup.setText(getString(R.string.cancel));
                stateStr = ci.getStateText();
            }
        } else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            stateStr = ci.getStateText();

            // Only CONFIRMED and DISCONNECTED change the button; other states from CONFIRMED on
            // just show pjsip's state text.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                buttonHangup.setText(getString(R.string.hang_up));

            } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                if (isAdded())
                    buttonHangup.setText(getString(R.string.done));

                stateStr = getString(R.string.call_disconnected);

                // When a call disconnects, the timer stops and the screen shows the end for 2 s
                // without holding the main thread. Then, with an activity present, the settings
                // and recents screens are flagged to reload. If the app is in the background, a
                // missed-call dialog is shown first. Otherwise the screen closes at once.
                timerHandler.removeCallbacks(timerRunnable);
                timerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((TabHomeActivity) getActivity()).settingsFragment.is_update = true;
                            ((TabHomeActivity) getActivity()).recentcallsFragment.is_update = true;
                            // A disconnect while the app is in the background is shown as a missed
                            // call, and the dialog's OK leaves the screen and selects tab page 2.
                            if (Foreground.get().isBackground()) {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setTitle(getString(R.string.notice));

                                alertDialog.setMessage(getString(R.string.call_missed));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                getActivity().onBackPressed();
                                                ((TabHomeActivity) getActivity()).selectPage(2);
                                            }
                                        });
                                alertDialog.show();
                            } else {
                                getActivity().onBackPressed();
                            }
                        }
                    }
                }, 2000);
            }
        }
        // Every path that gets this far ends by showing the chosen text in the status field.
        status.setText(stateStr);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view goes away with the fragment, so the timer is stopped to keep it from updating a
        // dead view.
        timerHandler.removeCallbacks(timerRunnable);
        // A destroyed screen takes no more call states, neither later ones nor those still queued.
        if (handler_ == handler)
            handler_ = null;
        // The null token removes every pending message and callback on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
