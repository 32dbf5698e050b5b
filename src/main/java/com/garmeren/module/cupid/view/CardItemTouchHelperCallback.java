package com.garmeren.module.cupid.view;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.List;

/**
 * Lets the top card of a CardLayoutManager stack be swiped left or right: the card tilts while
 * dragged, the cards under it grow into place, and a swiped card leaves the shared data list.
 */
public class CardItemTouchHelperCallback<T> extends ItemTouchHelper.Callback {
    /**
     * These are the codes the pass and like buttons use. Listeners get these, not
     * ItemTouchHelper's LEFT and RIGHT.
     */
    public static final int SWIPED_LEFT = 1;
    public static final int SWIPED_RIGHT = 4;
    private static final float MAX_ROTATION = 15f;

    private final RecyclerView.Adapter adapter;
    private final List<T> dataList;
    private OnSwipeListener<T> mListener;

    public CardItemTouchHelperCallback(RecyclerView.Adapter adapter, List<T> dataList) {
        this.adapter = adapter;
        this.dataList = dataList;
    }

    public void setOnSwipedListener(OnSwipeListener<T> listener) {
        this.mListener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = 0;
        // Swiping is only allowed in a card stack. Under any other layout manager the item cannot
        // move.
        if (recyclerView.getLayoutManager() instanceof CardLayoutManager) {
            swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Cards are never reordered by dragging.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // This stops the thrown view from starting another swipe. The next layout gives the touch
        // listener to the new top card.
        viewHolder.itemView.setOnTouchListener(null);
        int position = viewHolder.getLayoutPosition();
        // A stale position does nothing: no item is removed and the listener is not told.
        if (position < 0 || position >= dataList.size()) {
            return;
        }
        T removed = dataList.remove(position);
        // A full change makes CardLayoutManager lay the stack out again, so the next card becomes
        // the top card and takes the touch listener.
        adapter.notifyDataSetChanged();
        if (mListener != null) {
            // Any direction other than LEFT counts as SWIPED_RIGHT.
            mListener.onSwiped(viewHolder, removed, direction == ItemTouchHelper.LEFT ? SWIPED_LEFT : SWIPED_RIGHT);
            // onSwipedClear is called only when a listener is set, and after onSwiped for the last
            // card.
            if (adapter.getItemCount() == 0) {
                mListener.onSwipedClear();
            }
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipes start only through startSwipe from the top card's touch listener in
        // CardLayoutManager.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            return;
        }
        View itemView = viewHolder.itemView;
        // The threshold is measured in pixels, and the tilt is clamped to plus or minus 1. For a
        // width of 1000 and a threshold of 0.5, a dX of 250 gives a ratio of 0.5, which is 7.5
        // degrees.
        float threshold = recyclerView.getWidth() * getSwipeThreshold(viewHolder);
        float ratio = threshold == 0 ? 0 : Math.max(-1f, Math.min(1f, dX / threshold));
        itemView.setRotation(ratio * MAX_ROTATION);
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            if (child == itemView) {
                continue;
            }
            // The last child is drawn on top, so level counts down from it. The fourth card (level
            // 3) keeps level 2's pose from the layout and waits under it.
            int level = count - i - 1;
            if (level > 0 && level < CardLayoutManager.SHOW_ITEMS) {
                // Each card grows and rises toward the pose of the card above it. At level 1, a
                // ratio of 0 gives scale 0.9 and a ratio of 1 gives 1.0.
                float scale = 1 - level * CardLayoutManager.SCALE + Math.abs(ratio) * CardLayoutManager.SCALE;
                child.setScaleX(scale);
                child.setScaleY(scale);
                child.setTranslationY((level - Math.abs(ratio)) * child.getMeasuredHeight() / CardLayoutManager.TRANSLATE_Y);
            }
        }
        if (mListener != null) {
            // The direction is 0 while the card sits exactly at the centre.
            int direction = ratio < 0 ? ItemTouchHelper.LEFT : ratio > 0 ? ItemTouchHelper.RIGHT : 0;
            mListener.onSwiping(viewHolder, ratio, direction);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // super clears the translation but not the tilt set in onChildDraw.
        viewHolder.itemView.setRotation(0f);
    }
}
