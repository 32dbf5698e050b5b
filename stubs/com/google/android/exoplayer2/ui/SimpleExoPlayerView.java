// Stand-in for ExoPlayer's com.google.android.exoplayer2.ui.SimpleExoPlayerView: a FrameLayout whose
// video surface is an android.widget.VideoView child (android.media.MediaPlayer plays into it).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class SimpleExoPlayerView extends FrameLayout {
    private final VideoView mVideoView;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mVideoView = new VideoView(context);
        addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The VideoView that shows the video.
     */
    public View getVideoSurfaceView() {
        return mVideoView;
    }
}
