package com.garmeren.android.events;

/**
 * A short voice message is ready to send: the recognized (or typed) text and the recorded file.
 */
public class MessageSubmitEvent {
    public String message;
    /**
     * The recording's local file; message is its text, recognized or typed.
     */
    public String path;

    public MessageSubmitEvent(String message, String path) {
        this.message = message;
        this.path = path;
    }
}
