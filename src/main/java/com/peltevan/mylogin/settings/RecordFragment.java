/*
 * Records a voicemail greeting from the microphone into greeting.m4a in the app's cache, plays it
 * back, and uploads it Base64 encoded through MyNetwork "upload_greeting". The record button
 * toggles: a null recorder means idle, so a tap starts recording; otherwise the tap stops it. The
 * recorded flag together with a null recorder allows play and save. getData handles the server
 * reply, and onDestroyView releases the recorder and the player.
 */
package com.peltevan.mylogin.settings;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.TabHomeActivity;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the voicemail greeting with the microphone (AAC in an MPEG-4 file), plays it back, and
 * uploads it with "upload_greeting".
 */
public class RecordFragment extends Fragment implements GetResponse {
    /**
     * Log tag taken from the home activity's simple name.
     */
    private static final String TAG = TabHomeActivity.class.getSimpleName();

    private MyNetwork myNetwork;
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * One fixed path, so each new recording writes to the same file that play and upload read.
     */
    private File greetingFile;
    private Button btnRecord;
    /**
     * True once a recording has been finished, so there is something to play or upload.
     */
    private boolean recorded = false;

    public static RecordFragment newInstance(Bundle args) {
        RecordFragment fragment = new RecordFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.setup_voice_mail));
        View view = inflater.inflate(R.layout.fragment_record, container, false);

        TextView desc = (TextView) view.findViewById(R.id.footer_desc);
        desc.setText(getString(R.string.record_greeting_desc));

        // Kept in the cache directory under a fixed name, so a new recording takes the old one's
        // place.
        greetingFile = new File(getActivity().getCacheDir(), "greeting.m4a");

        btnRecord = (Button) view.findViewById(R.id.btn_record);
        btnRecord.setText(getString(R.string.record));
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder is non-null only while recording; a failed start sets it back to
                // null, so the next tap tries again.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });

        Button btnPlay = (Button) view.findViewById(R.id.btn_play);
        btnPlay.setText(getString(R.string.play));
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is refused while recording, since the file is still being written.
                if (recorded && recorder == null) {
                    play();
                }
            }
        });

        Button btnSave = (Button) view.findViewById(R.id.btn_save);
        btnSave.setText(getString(R.string.save_update));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions must hold, so a take still running or a failed stop leads to the
                // toast instead.
                if (recorded && recorder == null) {
                    upload();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.record_first), Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    private void startRecording() {
        // Ends any playback first, so the player isn't reading the file the recorder is about to
        // write.
        stopPlaying();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and output
            // file, then prepare, then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(greetingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The button becomes "stop" only after start has succeeded.
            btnRecord.setText(getString(R.string.stop_record));
        } catch (Exception e) {
            // Without the microphone (or its permission) nothing is recorded.
            e.printStackTrace();
            recorder.release();
            recorder = null;
            Toast.makeText(getActivity(), getString(R.string.record_failed), Toast.LENGTH_LONG).show();
        }
    }

    private void stopRecording() {
        try {
            recorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            // stop throws when nothing was captured
            e.printStackTrace();
            // A failed stop disables play and save until a later recording stops cleanly.
            recorded = false;
        }
        // Released whether or not stop succeeded, so the next tap starts a new recording.
        recorder.release();
        recorder = null;
        btnRecord.setText(getString(R.string.record));
    }

    private void play() {
        // Drops any earlier player, so each tap plays from the beginning.
        stopPlaying();
        player = new MediaPlayer();
        try {
            player.setDataSource(greetingFile.getAbsolutePath());
            // Prepared synchronously, since the source is a local file.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Failures are only printed; the player stays assigned and is released on the next
            // play or when leaving.
            e.printStackTrace();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sends the recorded file as it is, Base64 encoded.
     */
    private void upload() {
        myNetwork = new MyNetwork("upload_greeting", true, getActivity());
        myNetwork.getResponse = this;
        JSONObject params = new JSONObject();
        try {
            // Reads the whole recording into memory before encoding it.
            byte[] greeting = MyObject.readAll(new FileInputStream(greetingFile));
            params.put("greeting", Base64.encodeToString(greeting, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if reading the file threw, sending an empty parameter object.
        myNetwork.getObjectQ(params);
        myNetwork.execute();
    }

    @Override
    public Void getData(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A "success" of 0 means the server refused; the error is logged and shown, and the
            // screen stays open.
            if (json.getInt("success") == 0) {
                Log.d(TAG, json.getString("error_message"));
                Toast.makeText(getActivity(), json.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.greeting_saved), Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Leaving the screen ends any recording or playback.
        super.onDestroyView();
        // Released without calling stop, so an unfinished take isn't finalized.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        stopPlaying();
    }
}
