package com.garmeren.android.events;

/**
 * The short video (or photo) at path was accepted on the review screen and is to be sent.
 */
public class ShortVideoSubmitEvent {
    /**
     * The same field holds a video or a photo; nothing here says which.
     */
    public String path;

    public ShortVideoSubmitEvent(String path) {
        this.path = path;
    }
}
