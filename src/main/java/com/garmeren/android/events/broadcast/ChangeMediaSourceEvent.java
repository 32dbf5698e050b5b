package com.garmeren.android.events.broadcast;

/**
 * The broadcast's source changes: 0 the camera, 1 the screen.
 */
public class ChangeMediaSourceEvent {
    /**
     * Only 0 and 1 are defined; other values match no source.
     */
    public int mMediaSource;

    public ChangeMediaSourceEvent(int mediaSource) {
        this.mMediaSource = mediaSource;
    }
}
