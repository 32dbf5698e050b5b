package com.garmeren.android.events;

/**
 * The state of the user's verification request changed (3: the request was sent).
 */
public class VerifyCenterEvent {
    /**
     * Compare it with 3 to detect a request that was sent.
     */
    public int state;

    public VerifyCenterEvent(int state) {
        this.state = state;
    }
}
