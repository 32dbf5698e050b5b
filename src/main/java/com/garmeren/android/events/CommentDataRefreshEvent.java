package com.garmeren.android.events;

import com.garmeren.android.model.Comment;

/**
 * A comment was added to (add true) or removed from (add false) the item on screen.
 */
public class CommentDataRefreshEvent {
    public boolean add;
    /**
     * The comment itself in both directions, so receivers can insert it or find it.
     */
    public Comment comment;

    public CommentDataRefreshEvent(boolean add, Comment comment) {
        this.add = add;
        this.comment = comment;
    }
}
