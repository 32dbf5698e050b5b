package com.garmeren.android.view.item;

import android.view.View;

import com.garmeren.android.model.Entry;

/**
 * A comment under a match, with its photo.
 */
public class ItemMatchCommentHolder extends ItemPhotoCommentViewHolder {
    /**
     * The match is not used; the comment binds like any photo comment.
     */
    public ItemMatchCommentHolder(View itemView, Entry match) {
        super(itemView);
    }
}
