package com.garmeren.android.events.broadcast;

/**
 * need: hide the broadcast's overlay and show the picture alone; false: show the overlay again.
 */
public class OpenFullScreenEvent {
    /**
     * The target state, so sending true twice keeps the overlay hidden.
     */
    public boolean need;

    public OpenFullScreenEvent(boolean need) {
        this.need = need;
    }
}
