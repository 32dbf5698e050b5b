package com.garmeren.android.events.broadcast;

/**
 * The viewer liked (liked) or unliked the broadcast.
 */
public class LikeBroadcastEvent {
    /**
     * The new state, not a toggle: true for liked, false for unliked.
     */
    public boolean liked;

    public LikeBroadcastEvent(boolean liked) {
        this.liked = liked;
    }
}
