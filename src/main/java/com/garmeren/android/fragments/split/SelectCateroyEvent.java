package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;

/**
 * The pager of a channel moved to another category; the channel's list marks it.
 */
public class SelectCateroyEvent {
    /**
     * Names the channel whose pager moved, so a list can match it against its own.
     */
    public Long relativeChannelId;
    public Entry category;

    public SelectCateroyEvent(Long id, Entry category) {
        this.relativeChannelId = id;
        this.category = category;
    }
}
