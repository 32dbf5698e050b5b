package com.garmeren.android.events.broadcast;

/**
 * The broadcaster's microphone is muted (muteFlag) or opened.
 */
public class SwitchMuteEvent {
    /**
     * The target state, never a toggle: true mutes, false opens.
     */
    public boolean muteFlag;

    public SwitchMuteEvent(boolean muteFlag) {
        this.muteFlag = muteFlag;
    }
}
