package com.garmeren.android.fragments.helper;

import android.view.View;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Holds a ready-made view (header, footer, menu rows of a list) that binds no data.
 */
public class JustViewHolder extends BaseViewHolder<Entry> {
    public JustViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Nothing to bind; the view keeps what it was built with.
     */
    @Override
    public void bindData(Entry mItem) {

    }

    @Override
    public void setTileWidth(int tileWidth) {

    }
}
