package com.garmeren.android.events.broadcast;

/**
 * Close button of a page: only the activity whose hashCode is hashId closes.
 */
public class CloseBtnActionEvent {
    /**
     * Every open activity gets the event; all but the matching one ignore it.
     */
    public int hashId;

    public CloseBtnActionEvent(int hashId) {
        this.hashId = hashId;
    }
}
