package com.garmeren.android.view.item;

import android.view.View;

/**
 * A comment on a special's page, with its photo when it has one.
 */
public class ItemSpecialCommentHolder extends ItemPhotoCommentViewHolder {

    /**
     * Binds exactly as a photo comment.
     */
    public ItemSpecialCommentHolder(View itemView) {
        super(itemView);
    }
}
