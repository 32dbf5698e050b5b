package com.garmeren.android.events;

/**
 * One complete message received on the joined IRC channel (parts already joined).
 */
public class IMMessageEvent {
    /**
     * Only the text travels; the sender's nick is not a field here.
     */
    public String text;

    public IMMessageEvent(String text) {
        this.text = text;
    }
}
