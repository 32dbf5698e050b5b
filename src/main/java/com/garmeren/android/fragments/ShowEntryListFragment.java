package com.garmeren.android.fragments;

import com.garmeren.android.model.Entry;

import java.util.List;

/**
 * A fragment of a split channel that shows the entries its upper part hands it.
 */
public interface ShowEntryListFragment {
    /**
     * Called with the entries the upper part has for this fragment to show.
     */
    void setDatas(List<Entry> datas);
}
