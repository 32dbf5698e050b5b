package com.garmeren.android.events;

/**
 * Marker event posted when the user's head icon has been replaced; profile views reload it.
 */
public class ChangedHeadIconEvent {
    /**
     * Carries no data; the event itself is the whole message.
     */
    public ChangedHeadIconEvent() {
    }
}
