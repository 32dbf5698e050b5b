package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;

import java.util.List;

/**
 * The categories (kMenu entries) of a channel were loaded; the channel's pager plays through them.
 */
public class SetCategoryEntriesEvent {
    /**
     * Names the channel these categories belong to; receivers compare it with their own channel.
     */
    public Long relativeChannelId;
    public List<Entry> datas;

    public SetCategoryEntriesEvent(Long id, List<Entry> datas) {
        this.relativeChannelId = id;
        this.datas = datas;
    }
}
