/*
 * Event carrying entries for a channel ID: either one category with an empty list, or a given list
 * with no category.
 */
package com.garmeren.android.fragments.split;

import com.garmeren.android.model.Entry;

import java.util.ArrayList;
import java.util.List;

public class SetListDataEvent {
    public List<Entry> datas;
    public Entry category;
    public Long relativeChannelId;

    public SetListDataEvent(Long id, Entry category) {
        this.relativeChannelId = id;
        this.category = category;
        datas = new ArrayList<>();
    }



    public SetListDataEvent(Long id, List<Entry> datas) {
        this.relativeChannelId = id;
        this.datas = datas;
    }
}
