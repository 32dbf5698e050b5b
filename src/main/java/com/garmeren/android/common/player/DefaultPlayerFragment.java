/*
 * Plays a Chat entry in an ItemVideoView backed by the ijk media player. It forwards prepare and
 * completion events to the inherited statusListener, shows a Snackbar on errors and, inside
 * AutoPlayActivity, makes taps on the video post FullScreenEvent. setEntry must run after
 * onCreateView, and resume, onResume and setVideoPath rely on the chat it stores. stopPlayback
 * saves currentPosition, which onDestroy posts as a PlayerSeekToEvent so the position can be
 * picked up again.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;

public class DefaultPlayerFragment extends PlayerFragment {

    private static final String TAG = "DefaultPlayerFragment";

    /**
     * Entry from setEntry; playback starts in resume and onResume only once it is set.
     */
    private Chat mChat;

    private AndroidMediaController mMediaController;
    private ItemVideoView mVideoView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_player, container,false);
        // Created up front but attached only by enableController; disableController detaches it by
        // passing null.
        mMediaController = new AndroidMediaController(getActivity(), getActivity());
        mVideoView = view.findViewById(R.id.video_view);
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {

                String message;
                // Only error code 200 gets its own message and every other code shows Unknown;
                // returning true reports the error to the player as handled.
                switch (what) {
                    case 200:
                        message = "Invalid progressive playback";
                        break;
                    default:
                        message = "Unknown";
                        break;
                }
                // Snackbar.make throws when it finds no suitable parent for the view, so that
                // failure is only logged.
                try {
                    Snackbar.make(mVideoView, message, Snackbar.LENGTH_LONG).show();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // statusListener is inherited and may be unset, so each event checks it first.
                if(statusListener != null) {
                    statusListener.onCompletion();
                }
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if(statusListener != null) {
                    statusListener.onInitial();
                }
            }
        });

        // Only direct children of the video view get the click listener, and only inside
        // AutoPlayActivity; a tap posts FullScreenEvent on the shared bus.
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
        // Orientation layout is applied at creation and again in onConfigurationChanged, so the
        // view follows rotation.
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
        if(mVideoView != null && mChat != null) {
            //resume playback
            mVideoView.startPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mVideoView != null) {
            if(mVideoView.isPlaying()) {
                mVideoView.pausePlay();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Posts the chat ID with currentPosition, the value saved by stopPlayback, before super
        // tears the fragment down; nothing is posted if no entry was set.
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
        if(mVideoView != null && mChat != null) {
            //resume playback
            mVideoView.startPlay();
        }
    }

    @Override
    public void pause() {
        if(mVideoView != null) {
            if(mVideoView.isPlaying()) {
                mVideoView.pausePlay();
            }
        }
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onInitial fires here as soon as the view exists and again from the prepared listener, so
        // a listener can see it twice.
        if(statusListener != null) {
            statusListener.onInitial();
            statusListener.onViewed();
        }
    }

    @Override
    public void enableController() {
        mVideoView.setMediaController(mMediaController);
    }

    @Override
    public void disableController() {
        mVideoView.setMediaController(null);
    }

    @Override
    public void start() {
        // The start offset is applied before startPlay, and the background is then cleared so the
        // video shows through.
        mVideoView.setStartPosition(startPosition);
        mVideoView.startPlay();
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void stopPlayback() {
        // Reads the position before stopping, so the value stays available for the seek event in
        // onDestroy.
        currentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // Throws ClassCastException for entries that aren't Chat, and needs mVideoView from
        // onCreateView.
        mChat = (Chat) entry;
        mVideoView.setItem(mChat);
        if(getActivity() != null) {
            // Cover work is posted to the UI thread. The account's face is loaded at 640 and
            // blurred through ImageUtil before it replaces the cover. Without an activity, the
            // cover is left as it is.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoView.getCoverView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mVideoView.setCoverForBackground();
                    mVideoView.getCoverView().setVisibility(View.VISIBLE);
                    FaceLoader.load(getActivity(), mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), 640, new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bitmap) {
                            Bitmap blurBitmap = ImageUtil.blurImage(bitmap, 30, false);
                            mVideoView.getCoverView().setImageBitmap(blurBitmap);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setVideoPath(String url) {
        // Only rewrites the chat's PageUrl and does not restart playback; setEntry must have run
        // first.
        mChat.PageUrl = url;
    }

    @Override
    public int getCurrentPosition() {
        // Reports 0 until the view exists.
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new DefaultPlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
