package com.garmeren.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * The video of an item: setItem gives it the item (its PageUrl is the video, its FileUrl the
 * cover shown until the video starts); startPlay plays from the start position, pausePlay
 * pauses and keeps the position for the next startPlay.
 */
public class ItemVideoView extends IjkVideoView {
    private final ImageView coverView;
    private Chat item;
    private String playingUrl;
    private long startPosition = 0;
    private IMediaPlayer.OnPreparedListener preparedListener;

    public ItemVideoView(Context context) {
        this(context, null);
    }

    public ItemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The player's own listener is set once here. The overridden setter only stores the
        // caller's listener, which runs after the seek and the cover handling.
        super.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                onVideoPrepared(mp);
            }
        });
    }

    public void setItem(Chat chat) {
        // The position resets only when both items have IDs and they differ. A first item, the
        // same item, or one without an ID keeps it, so setStartPosition may come before setItem.
        if (item != null && chat != null && item.ID != null && !item.ID.equals(chat.ID)) {
            startPosition = 0;
        }
        item = chat;
        // Forgetting the URL makes the next startPlay set the path again, even for the same video.
        playingUrl = null;
        coverView.setVisibility(VISIBLE);
        coverView.bringToFront();
        if (chat != null && !TextUtils.isEmpty(chat.FileUrl)) {
            Picasso.with(getContext()).load(TransferMgr.signUrl(chat.FileUrl)).into(coverView);
        }
    }

    public ImageView getCoverView() {
        return coverView;
    }

    /**
     * Puts the cover behind the video, as the backdrop of an item that has only sound.
     */
    public void setCoverForBackground() {
        // Re-added at index 0, the cover lies under the video.
        removeView(coverView);
        addView(coverView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setStartPosition(long position) {
        this.startPosition = position;
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void startPlay() {
        if (item == null || TextUtils.isEmpty(item.PageUrl)) {
            return;
        }
        String url = TransferMgr.signUrl(item.PageUrl);
        // A new URL seeks in onVideoPrepared. The same URL is already loaded, so it seeks here
        // instead.
        if (!url.equals(playingUrl)) {
            playingUrl = url;
            setVideoPath(url);
        } else if (startPosition > 0) {
            seekTo((int) startPosition);
        }
        start();
    }

    public void pausePlay() {
        if (isPlaying()) {
            // The position is saved only while playing, so pausing a paused video keeps the
            // earlier position.
            startPosition = getCurrentPosition();
        }
        pause();
    }

    private void onVideoPrepared(IMediaPlayer mp) {
        if (startPosition > 0) {
            seekTo((int) startPosition);
        }
        // The cover hides only while it is the top child. After setCoverForBackground it sits at
        // index 0 and stays as the backdrop.
        if (indexOfChild(coverView) == getChildCount() - 1) {
            coverView.setVisibility(GONE);
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }
}
