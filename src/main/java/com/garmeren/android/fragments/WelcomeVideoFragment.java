/*
 * Shows a welcome screen that loops a video packaged as a raw resource of this app, with the
 * status bar hidden and a control layout run by a welcome helper. The view and player are built in
 * onCreateView. The source is set and started once the view exists. Later lifecycle callbacks
 * resume, pause and finally release the same player held in mVideoView.
 */
package com.garmeren.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.BaseWelcomeHelper;
import com.garmeren.android.fragments.helper.DefaultWelcomeHelper;
import com.garmeren.android.utils.SystemUtil;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class WelcomeVideoFragment extends Fragment {

    private IjkVideoView mVideoView;
    private BaseWelcomeHelper mHelper;

    /**
     * Attaches an empty arguments bundle; no parameters are passed to this fragment.
     */
    public static WelcomeVideoFragment newInstance() {
        WelcomeVideoFragment fragment = new WelcomeVideoFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the status bar is already hidden when the layout first
        // appears.
        SystemUtil.hideSystemStatusBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customize_welcome_fragment1, container, false);

        mVideoView = (IjkVideoView) rootView.findViewById(R.id.video_view);
        // Chosen here, before setVideoURI runs in onViewCreated, so the backend is set when the
        // source is opened.
        mVideoView.setAndroidPlayer();

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Restarting on completion makes the video loop for as long as the fragment is
                // shown.
                mVideoView.start();
            }
        });

        // The helper receives only the control sub-layout, not the whole root view.
        mHelper = new DefaultWelcomeHelper(getActivity(), rootView.findViewById(R.id.welcome_control_layout));
        mHelper.initView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds an android.resource URI for the raw resource welcome0 in this app's own package,
        // which is read at runtime through getPackageName.
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/welcome0"));
        mVideoView.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume this start follows the one in onViewCreated. The null check covers a
        // resume without a created view.
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only when playing, so a pause before playback starts does nothing.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The player is stopped and released whether it is playing or paused.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }

        super.onDestroy();
    }
}
