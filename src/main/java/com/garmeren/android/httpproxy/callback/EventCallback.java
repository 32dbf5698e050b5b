package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

import java.util.List;

/**
 * Answer of the event (channel, profile) requests: one event or a list of them. index tells a
 * callback shared by several requests which one it belongs to.
 */
public class EventCallback extends BaseCallback {
    protected int index;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Both do nothing here; a subclass overrides the one its request answers with.
     */
    public void callback(Event event) {
    }

    public void callback(List<Event> events) {
    }
}
