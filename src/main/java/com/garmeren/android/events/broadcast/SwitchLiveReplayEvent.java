package com.garmeren.android.events.broadcast;

/**
 * The viewer switches the broadcast between live (mode 0) and its replay (mode 1).
 */
public class SwitchLiveReplayEvent {
    /**
     * Only 0 and 1 are defined; other values pick neither.
     */
    public int mode;

    public SwitchLiveReplayEvent(int mode) {
        this.mode = mode;
    }
}
