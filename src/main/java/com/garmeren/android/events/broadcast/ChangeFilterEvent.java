package com.garmeren.android.events.broadcast;

/**
 * The broadcaster picked a camera filter (index in camera_filter_names).
 */
public class ChangeFilterEvent {
    /**
     * An index into camera_filter_names; it must stay within that array's length.
     */
    public int cameraFilter;

    public ChangeFilterEvent(int cameraFilter) {
        this.cameraFilter = cameraFilter;
    }
}
