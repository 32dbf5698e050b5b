package com.garmeren.android.events;

/**
 * Match form, step three done: eggs (the bonus text), path of the chosen video, and whether the
 * match is streamed live over RTMP.
 */
public class MatchFormStepThreeEvent {
    public String eggs;
    public String path;
    public boolean rtmp;

    /**
     * The order is eggs, path, rtmp; eggs and path are both strings, so swapping them compiles.
     */
    public MatchFormStepThreeEvent(String eggs, String path, boolean rtmp) {
        this.eggs = eggs;
        this.path = path;
        this.rtmp = rtmp;
    }
}
