package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer of getAppChannels: the app's channels by id.
 */
public abstract class KeyCallback extends BaseCallback {
    /**
     * Starts empty, so an answer with no channels leaves it empty.
     */
    public Map<Long, Event> eventMap = new HashMap<>();
}
