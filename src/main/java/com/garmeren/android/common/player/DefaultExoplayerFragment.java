package com.garmeren.android.common.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import at.huber.youtubeExtractor.YoutubeUtil;

/**
 * Plays one YouTube link: start finds the video's stream through YoutubeUtil, then plays it.
 */
public class DefaultExoplayerFragment extends PlayerFragment {
    private String mUrl;
    private PlayerManager player;
    private SimpleExoPlayerView mVideoView;

    public static PlayerFragment newInstance(String url) {
        DefaultExoplayerFragment fragment = new DefaultExoplayerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exoplayer, container, false);
        // newInstance put the URL in the arguments; a later setEntry with a page URL replaces it.
        mUrl = getArguments().getString("url");
        mVideoView = (SimpleExoPlayerView) view.findViewById(R.id.video_view);
        player = new PlayerManager(getActivity());
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (statusListener != null) {
                    statusListener.onCompletion();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (statusListener != null) {
            statusListener.onViewed();
        }
    }

    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // Only a Chat with a page URL changes what plays; other entries keep the URL from
        // newInstance.
        if (entry instanceof Chat && !TextUtils.isEmpty(((Chat) entry).PageUrl)) {
            mUrl = ((Chat) entry).PageUrl;
        }
    }

    @Override
    public void start() {
        // Extraction runs asynchronously, so the answer may come after the fragment has left its
        // activity.
        YoutubeUtil.extractUrl(getActivity(), mUrl, new BaseCallback() {
            @Override
            public void callback() {
                // Plays only for ret 1 with a stream address; otherwise nothing plays and
                // onInitial is not sent.
                if (ret == 1 && result != null && getActivity() != null && player != null) {
                    player.init(getActivity(), mVideoView, result.toString());
                    if (statusListener != null) {
                        statusListener.onInitial();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page stops the stream and keeps its position in currentPosition.
        pause();
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
        // The position is read before reset, because a stopped stream no longer reports it.
        if (player != null) {
            currentPosition = (int) player.currentPosition();
            player.reset();
        }
    }

    @Override
    public void stopPlayback() {
        // Stopping is the same as pausing here: both reset the stream, so start must extract it
        // again.
        pause();
    }

    @Override
    public void release(boolean clearTargetState) {
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until onCreateView has made the player.
        return player != null ? (int) player.currentPosition() : 0;
    }

    @Override
    public void enableController() {
    }

    @Override
    public void disableController() {
    }
}
