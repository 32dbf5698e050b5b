package com.garmeren.module.xingzuo.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

/**
 * A horizontal layout where the item in the middle is full size and the others shrink (and, if
 * asked, fade and grey out) with their distance from it. smoothScrollToPosition brings an item to
 * the middle.
 */
public class CoverFlowLayoutManger extends LinearLayoutManager {
    /**
     * The smallest scale. An item whose center is half the width or more from the middle gets it.
     */
    private static final float MIN_SCALE = 0.7f;

    private boolean alphaItem;
    private boolean greyItem;

    public interface OnSelected {
        void onItemSelected(int position);
    }

    public CoverFlowLayoutManger(Context context) {
        super(context, HORIZONTAL, false);
    }

    public void setAlphaItem(boolean alphaItem) {
        this.alphaItem = alphaItem;
    }

    public void setGreyItem(boolean greyItem) {
        this.greyItem = greyItem;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Scale, alpha and grey depend on child positions, and layout or scrolling has just
        // changed them.
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        return scrolled;
    }

    /**
     * The position of the item nearest to the middle, or NO_POSITION when there is none.
     */
    public int getCenterPosition() {
        View nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Dividing by 2f keeps the half pixel of an odd width.
            float distance = Math.abs(childCenter(child) - getWidth() / 2f);
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        return nearest == null ? RecyclerView.NO_POSITION : getPosition(nearest);
    }

    private float childCenter(View child) {
        return (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
    }

    private void transformChildren() {
        float middle = getWidth() / 2f;
        // Before the first measure the width is 0. Returning here keeps fraction from dividing by
        // zero.
        if (middle <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // fraction is 0 in the middle and 1 at half the width away or more. Example: width
            // 1000 with a center at 750 gives fraction 0.5 and scale 0.85.
            float fraction = Math.min(1f, Math.abs(childCenter(child) - middle) / middle);
            float scale = 1f - (1f - MIN_SCALE) * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
            if (alphaItem) {
                // Alpha goes from 1 in the middle down to 0.5 at the edges.
                child.setAlpha(1f - 0.5f * fraction);
            }
            if (greyItem && child instanceof ImageView) {
                ColorMatrix matrix = new ColorMatrix();
                // Full colour in the middle, fully grey at fraction 1.
                matrix.setSaturation(1f - fraction);
                ((ImageView) child).setColorFilter(new ColorMatrixColorFilter(matrix));
            }
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // This is how far the view must move for its center to meet the box's center.
                // snapPreference is not used.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
