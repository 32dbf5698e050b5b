/*
 * Plays a Chat entry through PlayerManager into a SimpleExoPlayerView. If the entry's PageUrl
 * contains .mpd, setEntry hands it straight to the player. Otherwise it fetches the page's HTML on
 * a new thread, cuts a redirect stream address out of it and initialises the player on the UI
 * thread. Pausing resets the player, and resume, start, stopPlayback and the controller methods do
 * nothing here.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.plugin.facebook.broadcaster.HtmlParseUtils;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.net.URLDecoder;

public class ExoplayerFragment extends PlayerFragment {

    private static final String TAG = "ExoplayerFragment";

    private Chat mChat;

    /**
     * Owns playback: pause and onPause reset it, and getCurrentPosition reads its position.
     */
    private PlayerManager player;
    private SimpleExoPlayerView mVideoView;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exoplayer, container,false);

        player = new PlayerManager(getActivity());
        mVideoView = view.findViewById(R.id.video_view);

        if(getActivity() instanceof AutoPlayActivity) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            };
            for (int i = 0; i < mVideoView.getChildCount(); i++) {
                View subView = mVideoView.getChildAt(i);
                subView.setOnClickListener(onClickListener);
            }
        }
        // Orientation layout is applied at creation and again in onConfigurationChanged.
        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configOrient(mVideoView, newConfig, "poollive");
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mVideoView != null) {
            // Pausing resets the player instead of pausing it, and resume below does nothing.
            player.reset();
        }
    }

    @Override
    public void onDestroy() {
        if(mChat != null && mVideoView != null) {
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        }
        super.onDestroy();
    }

    @Override
    public void release(boolean cleartargetstate) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
        if(mVideoView != null) {
            player.reset();
        }
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(statusListener != null) {
            statusListener.onInitial();
            statusListener.onViewed();
        }
    }

    @Override
    public void enableController() {
    }

    @Override
    public void disableController() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stopPlayback() {
    }

    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        mChat = (Chat) entry;
        // A PageUrl containing .mpd is played directly, and any other URL is treated as a page to
        // scrape for a stream address; a null PageUrl throws here.
        if (mChat.PageUrl.contains(".mpd")) {
            enterLive();
        } else {
            initUrl();
        }
    }

    private void enterLive() {
        //play
        player.init(getActivity(), mVideoView, mChat.PageUrl);
    }

    private void initUrl() {
        // The HTML fetch is network work, so it runs on its own thread, and the player is
        // initialised back on the UI thread.
        new Thread() {
            public void run() {
                try {
                    String parse = HtmlParseUtils.getHtml(mChat.PageUrl);
                    String start = "/video_redirect";
                    String end = "=FH-R";
                    int starIndex = parse.indexOf(start);
                    int endIndex = parse.indexOf(end);
                    String subRedirectUrl = parse.substring(starIndex, endIndex + end.length());

                    String sreamUrl = URLDecoder.decode(subRedirectUrl.substring(subRedirectUrl.indexOf("https"), subRedirectUrl.length()), "UTF-8");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            player.init(getActivity(), mVideoView, sreamUrl);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    public void setVideoPath(String url) {
        mChat.PageUrl = url;
    }

    @Override
    public int getCurrentPosition() {
        // PlayerManager's position is cast to int; before onCreateView creates the player this
        // returns 0.
        return player != null ? (int) player.currentPosition() : 0;
    }

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new ExoplayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
