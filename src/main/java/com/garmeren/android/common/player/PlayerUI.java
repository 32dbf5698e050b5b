package com.garmeren.android.common.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.R;

import java.util.Locale;

/**
 * The controls laid over a video by its media controller: title, play/pause, seek bar and time.
 * It drives the player it is laid over (its parent, a MediaPlayerControl). A tap on the video
 * shows or hides the controls.
 */
public abstract class PlayerUI extends FrameLayout {
    protected TextView titleView;
    protected ImageView playBtn;
    protected SeekBar seekBar;
    protected TextView timeView;
    protected View controlsView;
    private boolean dragging = false;
    /**
     * The main looper keeps the progress loop on the UI thread, whichever thread builds this view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            update();
            // Re-posting stops once the view has no parent, so the loop does not outlive it.
            if (getParent() != null) {
                handler.postDelayed(this, 500);
            }
        }
    };

    public PlayerUI(Context context) {
        super(context);
    }

    protected abstract int layoutId();

    public void init(String title) {
        // Clears an earlier layout so init can run again without doubling the views.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId(), this, true);
        controlsView = findViewById(R.id.controls_layout);
        titleView = (TextView) findViewById(R.id.title_view);
        playBtn = (ImageView) findViewById(R.id.play_btn);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        timeView = (TextView) findViewById(R.id.time_view);
        // The layout must contain all five views looked up above, or this and later calls fail.
        titleView.setText(title);
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.MediaPlayerControl player = player();
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.start();
                    }
                    update();
                }
            }
        });
        // Progress counts in thousandths of the duration, whatever the length of the video.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                MediaController.MediaPlayerControl player = player();
                // Only moves by the user seek; setProgress from update also lands here with
                // fromUser false.
                if (fromUser && player != null && player.getDuration() > 0) {
                    // long arithmetic avoids int overflow, e.g. 7,200,000 ms times 500 exceeds
                    // int, giving 3,600,000 ms.
                    player.seekTo((int) ((long) player.getDuration() * value / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While dragging, update leaves the bar alone so it does not jump under the
                // finger.
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controlsView.setVisibility(controlsView.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * For streams that can't be sought (live).
     */
    public void hideSeekBar() {
        if (seekBar != null) {
            seekBar.setVisibility(GONE);
        }
    }

    private MediaController.MediaPlayerControl player() {
        // Controls only act when added directly to a MediaPlayerControl; otherwise every action is
        // skipped.
        return getParent() instanceof MediaController.MediaPlayerControl ? (MediaController.MediaPlayerControl) getParent() : null;
    }

    private void update() {
        MediaController.MediaPlayerControl player = player();
        // playBtn is null before init, so updates that come earlier do nothing.
        if (player == null || playBtn == null) {
            return;
        }
        playBtn.setImageResource(player.isPlaying() ? R.mipmap.zorro_pose : R.mipmap.zorro_play);
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // An unknown duration (0 or less) leaves the bar where it is and shows the position alone.
        if (!dragging && duration > 0) {
            seekBar.setProgress((int) ((long) position * 1000 / duration));
        }
        timeView.setText(format(position) + (duration > 0 ? " / " + format(duration) : ""));
    }

    private static String format(int ms) {
        // 125,000 ms gives "02:05"; minutes keep counting past an hour, so 3,725,000 gives
        // "62:05".
        int s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the refresh loop, which onDetachedFromWindow removes.
        handler.post(progress);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super so no refresh runs against a detached view.
        handler.removeCallbacks(progress);
        super.onDetachedFromWindow();
    }
}
