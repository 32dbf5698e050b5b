package com.garmeren.module.cupid.view;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lays the list out as a stack of cards: item 0 on top, up to SHOW_ITEMS cards under it, each a
 * little smaller and lower. Touching the top card starts its swipe.
 */
public class CardLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Each level down shrinks a card by SCALE and lowers it by its height divided by TRANSLATE_Y.
     */
    public static final int SHOW_ITEMS = 3;
    public static final float SCALE = 0.1f;
    public static final int TRANSLATE_Y = 14;

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mItemTouchHelper;

    public CardLayoutManager(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        this.mRecyclerView = recyclerView;
        this.mItemTouchHelper = itemTouchHelper;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        // This lays out at most SHOW_ITEMS + 1 cards, positions 0 to 3. An empty list gives -1, so
        // nothing is added.
        int last = Math.min(getItemCount() - 1, SHOW_ITEMS);
        // Cards are added from the bottom up so that position 0 is drawn on top. The level maths
        // in CardItemTouchHelperCallback depends on this order.
        for (int position = last; position >= 0; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int widthSpace = getWidth() - getDecoratedMeasuredWidth(view);
            int heightSpace = getHeight() - getDecoratedMeasuredHeight(view);
            layoutDecoratedWithMargins(view, widthSpace / 2, heightSpace / 2,
                    widthSpace / 2 + getDecoratedMeasuredWidth(view), heightSpace / 2 + getDecoratedMeasuredHeight(view));
            // Position 3 takes level 2's pose and is hidden under it, so it is already in place
            // when the top card leaves.
            int level = position == SHOW_ITEMS ? position - 1 : position;
            view.setScaleX(1 - level * SCALE);
            view.setScaleY(1 - level * SCALE);
            // This uses integer pixels. At level 2 with a height of 700, the card is lowered by
            // 100 px and scaled to 0.8.
            view.setTranslationY(level * view.getMeasuredHeight() / TRANSLATE_Y);
            // A view that was dragged may be reused, so any leftover tilt is cleared.
            view.setRotation(0);
            // Only the top card can start a swipe. The listener is cleared on the others because
            // views are recycled.
            view.setOnTouchListener(position == 0 ? mOnTouchListener : null);
        }
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mItemTouchHelper.startSwipe(holder);
            }
            // Returning false lets the touch go on to the view's click handling and to
            // ItemTouchHelper.
            return false;
        }
    };
}
