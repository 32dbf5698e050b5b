package com.garmeren.android.events;

/**
 * A chain chat line was sent, or failed: message is the line's JSON body, by which the list finds
 * the row to mark.
 */
public class PostStateEvent {
    public boolean isSuccess;
    /**
     * The whole JSON body is the key, so two lines with the same body can't be told apart.
     */
    public String message;

    public PostStateEvent(boolean isSuccess, String message) {
        this.isSuccess = isSuccess;
        this.message = message;
    }
}
