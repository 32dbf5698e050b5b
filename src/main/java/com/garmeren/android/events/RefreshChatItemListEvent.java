package com.garmeren.android.events;

/**
 * Marker event asking the section list to reload its chat items, e.g. after a purchase.
 */
public class RefreshChatItemListEvent {
    /**
     * No payload; the whole list reloads, not a single item.
     */
    public RefreshChatItemListEvent() {
    }
}
