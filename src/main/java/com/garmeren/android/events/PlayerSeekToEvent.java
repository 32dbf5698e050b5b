package com.garmeren.android.events;

/**
 * A player left an item at this position (ms), so another view of the same item can go on from
 * there.
 */
public class PlayerSeekToEvent {
    public Long itemId;
    /**
     * Milliseconds in an int, enough for about 24 days of playback.
     */
    public int position;

    public PlayerSeekToEvent(Long itemId, int position) {
        this.itemId = itemId;
        this.position = position;
    }
}
