package com.garmeren.android.widget;

import android.support.v7.widget.CardView;

/**
 * A pager adapter of cards whose elevation the pager's shadow effect raises for the page in front.
 */
public interface CardAdapter {
    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();

    CardView getCardViewAt(int position);

    /**
     * Number of cards; getCardViewAt takes positions 0 to getCount() - 1.
     */
    int getCount();
}
