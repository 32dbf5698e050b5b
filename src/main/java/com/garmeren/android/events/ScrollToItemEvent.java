package com.garmeren.android.events;

/**
 * Asks the item screen to scroll its comment list to the comment with this id.
 */
public class ScrollToItemEvent {
    /**
     * A comment's id, not a list position; receivers look the position up.
     */
    public Long commentId;

    public ScrollToItemEvent(Long commentId) {
        this.commentId = commentId;
    }
}
