/*
 * Plays the media at the "uri" argument in a VideoView, with a MediaController anchored to it, and
 * starts playback as soon as the view is built.
 */
package com.peltevan.mylogin.common;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.R;

/**
 * Plays the video or audio at the "uri" argument, with the standard media controls.
 */
public class VideoFragment extends Fragment {

    /**
     * Callers must pass a Bundle holding "uri": onCreateView reads it through getArguments() with
     * no null check.
     */
    public static VideoFragment newInstance(Bundle args) {
        VideoFragment fragment = new VideoFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.video));
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        VideoView videoView = (VideoView) view.findViewById(R.id.video);
        MediaController mediaController = new MediaController(getActivity());
        // Anchoring to the VideoView places the control bar over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(getArguments().getString("uri")));
        // VideoView remembers this start request and begins playing once the source has been
        // prepared.
        videoView.start();

        return view;
    }
}
