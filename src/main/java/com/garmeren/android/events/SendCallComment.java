package com.garmeren.android.events;

/**
 * Marker event with no payload. Posting it is the whole signal.
 */
public class SendCallComment {

    public SendCallComment() {
    }
}
