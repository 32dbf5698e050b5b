package com.garmeren.module.zorro.event;

/**
 * Marker event: an answer was chosen, the give-up bar is no longer offered.
 */
public class GiveupEvent {
    /**
     * Carries nothing; posting it is the whole message.
     */
    public GiveupEvent() {
    }
}
