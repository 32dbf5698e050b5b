package com.garmeren.module.xingzuo.view;

import android.content.Context;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A cover flow of the constellations: the items slide sideways, the one that settles in the
 * middle is the selected one.
 */
public class RecyclerCoverFlow extends RecyclerView {
    private final CoverFlowLayoutManger layoutManger;
    private CoverFlowLayoutManger.OnSelected onSelected;
    /**
     * Starting at NO_POSITION means the first item that settles is always reported.
     */
    private int lastSelected = NO_POSITION;

    public RecyclerCoverFlow(Context context) {
        this(context, null);
    }

    public RecyclerCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManger = new CoverFlowLayoutManger(context);
        setLayoutManager(layoutManger);
        // The snap helper ends a fling with an item centred, so at idle getCenterPosition returns
        // the snapped item.
        new LinearSnapHelper().attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reported once per settle, not on every scrolled frame.
                if (newState == SCROLL_STATE_IDLE) {
                    notifySelected();
                }
            }
        });
    }

    public void setAlphaItem(boolean alphaItem) {
        layoutManger.setAlphaItem(alphaItem);
    }

    public void setGreyItem(boolean greyItem) {
        layoutManger.setGreyItem(greyItem);
    }

    public void setOnItemSelectedListener(CoverFlowLayoutManger.OnSelected listener) {
        this.onSelected = listener;
    }

    private void notifySelected() {
        int position = layoutManger.getCenterPosition();
        // An unchanged center is not reported again. An empty list gives NO_POSITION, and nothing
        // is reported.
        if (position != NO_POSITION && position != lastSelected) {
            lastSelected = position;
            if (onSelected != null) {
                onSelected.onItemSelected(position);
            }
        }
    }
}
