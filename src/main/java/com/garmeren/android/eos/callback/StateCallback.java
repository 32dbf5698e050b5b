package com.garmeren.android.eos.callback;

/**
 * Answer of a chain action (send, delete, follow, apply, claim...): whether it went through, or
 * for the is_* queries the state that was asked for.
 */
public interface StateCallback {
    /**
     * For the is_* queries, false can be the answer asked for rather than a failed call.
     */
    void callback(boolean success);
}
