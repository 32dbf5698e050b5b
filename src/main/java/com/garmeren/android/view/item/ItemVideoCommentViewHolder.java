package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;

/**
 * A comment with a video (its PageUrl ends .mp4, .m3u8 or .vod): the comment and the video's
 * picture with a play mark; a tap plays the video full screen.
 */
public class ItemVideoCommentViewHolder extends ItemPhotoCommentViewHolder {

    public ItemVideoCommentViewHolder(View itemView) {
        super(itemView);
        View playView = itemView.findViewById(R.id.play_view);
        if (playView != null) {
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageView.performClick();
                }
            });
        }
    }

    @Override
    protected void open(String url) {
        ContainerActivity.go(itemView.getContext(), ContainerActivity.FRAGMENT_VIDEO, url);
    }

    @Override
    protected String coverOf(String url) {
        // The upload keeps the video's first frame beside it as a .jpg of the same name.
        int dot = url.lastIndexOf('.');
        return comment != null && !TextUtils.isEmpty(comment.AudioUrl) ? comment.AudioUrl
                : (dot > 0 ? url.substring(0, dot) + ".jpg" : url);
    }
}
