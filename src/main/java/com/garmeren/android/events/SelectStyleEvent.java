package com.garmeren.android.events;

import com.garmeren.android.model.Event;

/**
 * A channel was picked on a screen opened to pick one.
 */
public class SelectStyleEvent {
    /**
     * The picked channel, handed as it is to the screen that asked.
     */
    public Event event;

    public SelectStyleEvent(Event event) {
        this.event = event;
    }
}
