// Stand-in for ijkplayer's (forked) tv.danmaku.ijk.media.widget.IjkVideoView: a FrameLayout that
// plays through an android.widget.VideoView child (android.media.MediaPlayer); the Android and ijk
// engine choices both play with it.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    private final VideoView mVideoView;
    private AndroidMediaController mMediaController;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mVideoView = new VideoView(context);
        addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setAndroidPlayer() {
    }

    public void setIjkPlayer() {
    }

    public void setVideoPath(String path) {
        mVideoView.setVideoPath(path);
    }

    public void setVideoURI(Uri uri) {
        mVideoView.setVideoURI(uri);
    }

    public void setMediaController(AndroidMediaController controller) {
        if (mMediaController != null) {
            mMediaController.detach();
        }
        mMediaController = controller;
        if (controller != null) {
            controller.attach(this);
        }
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        mVideoView.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(new Player(mp));
            }
        });
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        mVideoView.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(new Player(mp));
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        mVideoView.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(new Player(mp), what, extra);
            }
        });
    }

    @Override
    public void start() {
        mVideoView.start();
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public void stopPlayback() {
        mVideoView.stopPlayback();
    }

    /**
     * The MediaPlayer is already released by stopPlayback; this also drops the target state.
     */
    public void release(boolean clearTargetState) {
        // clearTargetState is ignored here; ijkplayer's release leaves the target state alone when
        // it is false.
        mVideoView.stopPlayback();
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mVideoView.seekTo(pos);
    }

    @Override
    public int getBufferPercentage() {
        return mVideoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return mVideoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return mVideoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return mVideoView.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return mVideoView.getAudioSessionId();
    }

    /**
     * The IMediaPlayer the listeners get: the VideoView's MediaPlayer (absent when none was made).
     */
    private static final class Player implements IMediaPlayer {
        private final MediaPlayer mPlayer;

        Player(MediaPlayer player) {
            mPlayer = player;
        }

        @Override
        public void start() {
            if (mPlayer != null) {
                mPlayer.start();
            }
        }

        @Override
        public void setVolume(float leftVolume, float rightVolume) {
            if (mPlayer != null) {
                mPlayer.setVolume(leftVolume, rightVolume);
            }
        }

        @Override
        public void setLooping(boolean looping) {
            if (mPlayer != null) {
                mPlayer.setLooping(looping);
            }
        }
    }
}
