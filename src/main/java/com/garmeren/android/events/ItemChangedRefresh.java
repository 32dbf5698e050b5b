package com.garmeren.android.events;

/**
 * Marker event posted by the host's done action: the open item editor saves its choice.
 */
public class ItemChangedRefresh {
    /**
     * No payload; the open editor already holds the choice it saves.
     */
    public ItemChangedRefresh() {
    }
}
