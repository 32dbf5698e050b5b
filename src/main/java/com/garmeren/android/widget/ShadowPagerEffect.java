package com.garmeren.android.widget;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;

/**
 * Raises the card in front of a card pager: while the pages move, the card coming in grows its
 * elevation (and, with scaling on, its size) and the card going out loses them.
 */
public class ShadowPagerEffect implements ViewPager.OnPageChangeListener {
    /**
     * With scaling on, the front card is 10% larger.
     */
    private static final float SCALE_GAIN = 0.1f;

    private final HVViewPager viewPager;
    private final CardAdapter adapter;
    /**
     * This is the positionOffset of the previous call, and the only way the direction is told
     * apart.
     */
    private float lastOffset;
    private boolean scalingEnabled;

    public ShadowPagerEffect(HVViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * A change animates only the current card. Other cards take their scale on the next scroll.
     */
    public void enableScaling(boolean enable) {
        if (scalingEnabled && !enable) {
            CardView current = adapter.getCardViewAt(viewPager.getCurrentItem());
            if (current != null) {
                current.animate().scaleY(1).scaleX(1);
            }
        } else if (!scalingEnabled && enable) {
            CardView current = adapter.getCardViewAt(viewPager.getCurrentItem());
            if (current != null) {
                current.animate().scaleY(1 + SCALE_GAIN).scaleX(1 + SCALE_GAIN);
            }
        }
        scalingEnabled = enable;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int realCurrentPosition;
        int nextPosition;
        float realOffset;
        float baseElevation = adapter.getBaseElevation();
        // A shrinking offset means a move back: page position + 1 is leaving, and position is
        // coming in.
        boolean goingLeft = lastOffset > positionOffset;
        if (goingLeft) {
            realCurrentPosition = position + 1;
            nextPosition = position;
            // realOffset is how far the move has gone: 0 with the leaving card in front, 1 with
            // the other. Example: 0.25 scales the leaving card to 1.075 and the incoming card to
            // 1.025.
            realOffset = 1 - positionOffset;
        } else {
            nextPosition = position + 1;
            realCurrentPosition = position;
            realOffset = positionOffset;
        }
        // On the last page, position + 1 has no card, so only the offset is remembered.
        if (nextPosition > adapter.getCount() - 1 || realCurrentPosition > adapter.getCount() - 1) {
            lastOffset = positionOffset;
            return;
        }
        CardView currentCard = adapter.getCardViewAt(realCurrentPosition);
        if (currentCard != null) {
            if (scalingEnabled) {
                currentCard.setScaleX(1 + SCALE_GAIN * (1 - realOffset));
                currentCard.setScaleY(1 + SCALE_GAIN * (1 - realOffset));
            }
            // Elevation runs from base * MAX_ELEVATION_FACTOR in front down to base, linearly in
            // realOffset. The incoming card mirrors it.
            currentCard.setCardElevation(baseElevation + baseElevation
                    * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * (1 - realOffset));
        }
        CardView nextCard = adapter.getCardViewAt(nextPosition);
        if (nextCard != null) {
            if (scalingEnabled) {
                nextCard.setScaleX(1 + SCALE_GAIN * realOffset);
                nextCard.setScaleY(1 + SCALE_GAIN * realOffset);
            }
            nextCard.setCardElevation(baseElevation + baseElevation
                    * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * realOffset);
        }
        lastOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
