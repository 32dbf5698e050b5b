package com.garmeren.android.common.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.garmeren.android.utils.CLog;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

/**
 * Plays one stream into a player view, and gives its position; reset stops it.
 */
public class PlayerManager {
    private static final String TAG = "PlayerManager";
    private VideoView mVideoView;
    private MediaPlayer.OnCompletionListener mCompletionListener;

    /**
     * The activity is not kept; init receives it again.
     */
    public PlayerManager(Activity activity) {
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void init(Activity activity, SimpleExoPlayerView playerView, String url) {
        // Stops any earlier stream before this view is taken over.
        reset();
        // The player view's surface must be a VideoView, or this cast throws.
        mVideoView = (VideoView) playerView.getVideoSurfaceView();
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                CLog.e(TAG, "can't play: " + what + "/" + extra);
                // Returning true marks the error handled, so VideoView shows no error dialog and
                // completion is not called.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(mCompletionListener);
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.start();
    }

    public void reset() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    public long currentPosition() {
        // 0 before init.
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }
}
