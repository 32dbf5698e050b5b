package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

/**
 * The channels of the home screen, one per bottom tab slot.
 */
public class HomeCallback extends BaseCallback {
    /**
     * Every slot starts null; a slot the answer doesn't set stays null.
     */
    public Event homeEvent;
    public Event discoverEvent;
    public Event actionEvent;
    public Event activityEvent;
    public Event moreEvent;
    public Event postEvent;
}
