/*
 * Shows a welcome page that plays a video bundled as a raw resource behind controls built by a
 * DefaultWelcomeHelper. onCreateView builds the player and the helper, and onViewCreated then
 * loads the video and starts it, so the player reference is set before it is used. onResume
 * restarts playback and onPause pauses it, following the fragment's lifecycle. onDestroy stops and
 * releases the player. The completion listener starts the video again each time it ends, which
 * makes it loop.
 */
package com.garmeren.customize.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.BaseWelcomeHelper;
import com.garmeren.android.fragments.helper.DefaultWelcomeHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class CustomizeWelcomeFragment1 extends Fragment {
    private IjkVideoView mVideoView;
    private BaseWelcomeHelper mHelper;

    public static CustomizeWelcomeFragment1 newInstance() {
        CustomizeWelcomeFragment1 fragment = new CustomizeWelcomeFragment1();
        Bundle args = new Bundle();
        // An empty Bundle is attached so getArguments() is non-null even though no arguments are
        // passed.
        fragment.setArguments(args);
        return fragment;
    }

    public CustomizeWelcomeFragment1() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customize_welcome_fragment1, container, false);
        mVideoView = (IjkVideoView) view.findViewById(R.id.video_view);
        mVideoView.setAndroidPlayer();
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Starting again on each completion is what makes the welcome video loop
                // endlessly.
                mVideoView.start();
            }
        });
        mHelper = new DefaultWelcomeHelper(getActivity(), view.findViewById(R.id.welcome_control_layout));
        mHelper.initView();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The URI names the raw resource "welcome" in this app's own package; it is set here
        // because onCreateView has already assigned mVideoView by this point.
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/" + "welcome"));
        mVideoView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mVideoView stays null until onCreateView has run, so the check avoids a null
        // dereference.
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Pausing only while playing avoids calling pause on a player that has stopped or has
            // not yet started.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        // onPause has already paused the video by now, so release regardless of play state
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        super.onDestroy();
    }
}
