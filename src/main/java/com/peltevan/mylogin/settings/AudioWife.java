package com.peltevan.mylogin.settings;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.peltevan.mylogin.MyApplication;
import com.peltevan.mylogin.R;

/**
 * One audio player for the app: a voicemail streamed from its address or a tone from res/raw. A
 * new source replaces the one playing. useDefaultUi draws play and pause controls for it.
 */
public class AudioWife {

    private static AudioWife mAudioWife;

    private MediaPlayer mPlayer;

    public static AudioWife getInstance() {
        if (mAudioWife == null) {
            mAudioWife = new AudioWife();
        }
        return mAudioWife;
    }

    /**
     * Drops whatever an earlier screen was playing.
     */
    public AudioWife init() {
        release();
        return this;
    }

    /**
     * Adds the play and pause buttons to the container.
     */
    public AudioWife useDefaultUi(ViewGroup playerContainer, LayoutInflater inflater) {
        View playerUi = inflater.inflate(R.layout.snippet_audio_player, playerContainer, false);

        ImageButton play = (ImageButton) playerUi.findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    mPlayer.start();
                }
            }
        });

        ImageButton pause = (ImageButton) playerUi.findViewById(R.id.pause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        playerContainer.addView(playerUi);
        return this;
    }

    /**
     * Streams the address and starts as soon as it is ready.
     */
    public void initPlayer(String url) {
        release();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(url);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays res/raw/<name>. A name with no such resource plays nothing.
     */
    public void playResource(String name) {
        release();
        int resId = MyApplication.getContext().getResources().getIdentifier(name, "raw", MyApplication.getContext().getPackageName());
        if (resId != 0) {
            mPlayer = MediaPlayer.create(MyApplication.getContext(), resId);
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
