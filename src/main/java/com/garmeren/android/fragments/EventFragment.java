package com.garmeren.android.fragments;

import com.garmeren.android.model.Event;

/**
 * A fragment that shows one channel (event); its host asks it which channel is on screen.
 */
public interface EventFragment {
    /**
     * The host asks this each time it needs the channel now on screen.
     */
    Event getCurrentEvent();
}
