package com.garmeren.android.events;

/**
 * Switches a room's message list between normal (0) and multi-select (1) mode.
 */
public class SwitchRoomModeEvent {
    /**
     * Only 0 and 1 are defined; send 0 to leave multi-select.
     */
    public int mode;

    public SwitchRoomModeEvent(int mode) {
        this.mode = mode;
    }
}
