package com.garmeren.android.events;

/**
 * VoicePlayService stopped playing the file named filename.
 */
public class VoiceStopEvent {
    /**
     * A file name, so each row can check whether its own voice stopped.
     */
    public String filename;

    public VoiceStopEvent(String filename) {
        this.filename = filename;
    }
}
