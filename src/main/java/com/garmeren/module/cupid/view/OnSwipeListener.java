package com.garmeren.module.cupid.view;

import android.support.v7.widget.RecyclerView;

/**
 * Told of a card being dragged and swiped away. onSwiping gets the ItemTouchHelper direction
 * (LEFT, RIGHT, or 0 while centred); onSwiped gets CardItemTouchHelperCallback.SWIPED_LEFT (1, pass)
 * or SWIPED_RIGHT (4, like), the same codes as the pass and like buttons.
 */
public interface OnSwipeListener<T> {

    /**
     * ratio runs from -1 to 1 and reaches either end once the drag passes the swipe threshold.
     */
    void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction);

    void onSwiped(RecyclerView.ViewHolder viewHolder, T item, int direction);

    /**
     * This is called after onSwiped, once the last card has left.
     */
    void onSwipedClear();
}
