package com.garmeren.module.cobefriends;

import android.view.View;

import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Rows of the cobe rank lists; they keep their width from the list.
 */
abstract class BaseRankHolder extends BaseViewHolder<Event> {

    BaseRankHolder(View itemView) {
        super(itemView);
    }

    /**
     * Left empty: rows keep the width their layout gives them, not the list's tile width.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
