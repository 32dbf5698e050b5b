package com.garmeren.android.events;

/**
 * Asks the home screen to switch to the bottom tab at index flag.
 */
public class PoolliveEvent {
    /**
     * Used as a tab index, so it must lie within the bottom tabs.
     */
    public int flag;

    public PoolliveEvent(int flag) {
        this.flag = flag;
    }
}
