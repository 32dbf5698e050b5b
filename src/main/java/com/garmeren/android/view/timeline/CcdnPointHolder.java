package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.activities.HLSPlayerActivity;

/**
 * A video kept on a CCDN node (comment type 90, item type 6): who keeps it and when; a tap plays
 * the video.
 */
public class CcdnPointHolder extends CommentViewHolder {

    public CcdnPointHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void onOpen() {
        // A null or non-positive TargetID names no video, so a tap then does nothing.
        if (comment.TargetID != null && comment.TargetID > 0) {
            HLSPlayerActivity.play(mActivity, comment.FollowingID, comment.TargetID, null, null, 0L);
        }
    }
}
