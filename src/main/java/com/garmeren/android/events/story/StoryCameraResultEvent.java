/*
 * Holds a single file path in a public field set by the constructor.
 */
package com.garmeren.android.events.story;

/**
 * Feedback story photo notification
 */
public class StoryCameraResultEvent {
    public String path;

    public StoryCameraResultEvent(String path) {
        this.path = path;
    }
}
