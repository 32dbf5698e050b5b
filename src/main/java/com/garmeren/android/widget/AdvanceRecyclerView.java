package com.garmeren.android.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The comment list over a broadcast: a vertical list from the start, which scrolls smoothly to a
 * row (the newest comment).
 */
public class AdvanceRecyclerView extends RecyclerView {

    public AdvanceRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public AdvanceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // A layout manager set from XML is kept; only a list without one gets the vertical
        // default.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * Scrolls smoothly until the row is at the bottom of the list.
     */
    public void smoothMoveToPosition(int position) {
        // An out-of-range position or a missing adapter is ignored, so no scroll aims at a row
        // that doesn't exist.
        if (position < 0 || getAdapter() == null || position >= getAdapter().getItemCount()) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                // Stops with the row's bottom at the list's bottom, where the newest comment
                // shows.
                return SNAP_TO_END;
            }
        };
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }
}
