package com.garmeren.android.events;

/**
 * Like (true) or unlike (false) the item shown in the item pager.
 */
public class ToLikeChatItemEvent {
    /**
     * No item travels; receivers act on the item the pager shows.
     */
    public boolean liked;

    public ToLikeChatItemEvent(boolean liked) {
        this.liked = liked;
    }
}
