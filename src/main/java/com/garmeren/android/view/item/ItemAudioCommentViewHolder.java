package com.garmeren.android.view.item;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Entry;
import com.garmeren.android.transfer.TransferMgr;

/**
 * A spoken comment (its AudioUrl): the comment and a play button that plays it, or stops it when
 * it is playing.
 */
public class ItemAudioCommentViewHolder extends ItemTextCommentViewHolder {
    private final View playView;
    /**
     * Non-null while this row is preparing or playing. The button stops it, or else starts one.
     */
    private MediaPlayer player;

    public ItemAudioCommentViewHolder(View itemView) {
        super(itemView);
        playView = itemView.findViewById(R.id.play_btn);
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    stop();
                } else if (comment != null && !TextUtils.isEmpty(comment.AudioUrl)) {
                    play(TransferMgr.signUrl(comment.AudioUrl));
                }
            }
        });
    }

    private void play(String url) {
        try {
            player = new MediaPlayer();
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end the player is released and the button resets.
                    stop();
                }
            });
            player.prepareAsync();
            // The button shows as playing from the moment preparing begins.
            playView.setSelected(true);
        } catch (Exception e) {
            // Releases a partly built player if the source can't be set.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        playView.setSelected(false);
    }

    @Override
    public void bindData(Entry data) {
        // Stopped before binding, so a reused row doesn't keep playing the previous comment.
        stop();
        super.bindData(data);
        playView.setVisibility(comment != null && !TextUtils.isEmpty(comment.AudioUrl) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRecycled() {
        // A recycled row must not keep holding its player.
        stop();
    }
}
