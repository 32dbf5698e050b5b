package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view pager that swipes horizontally (orient 1) or vertically (orient 2), and can be locked
 * so that only the code moves its pages.
 */
public class HVViewPager extends ViewPager {
    /**
     * Any other value acts as horizontal, both in setSwipeOrient and in touch handling.
     */
    public static final int ORIENT_HORIZONTAL = 1;
    public static final int ORIENT_VERTICAL = 2;

    private int swipeOrient = ORIENT_HORIZONTAL;
    private boolean noScroll = false;

    public HVViewPager(Context context) {
        super(context);
    }

    public HVViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSwipeOrient() {
        return swipeOrient;
    }

    public void setSwipeOrient(int orient) {
        this.swipeOrient = orient;
        if (orient == ORIENT_VERTICAL) {
            setOverScrollMode(OVER_SCROLL_NEVER);
            VerticalTransformer transformer = new VerticalTransformer();
            setPageTransformer(true, transformer);
            // The pages already laid out turn at once, not at the next scroll.
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            // Skipped before measuring, when width is 0. Position is in page widths: 0 for the
            // page in view, 1 for the next.
            for (int i = 0; i < getChildCount() && width > 0; i++) {
                View page = getChildAt(i);
                transformer.transformPage(page, (float) (page.getLeft() - getScrollX() - getPaddingLeft()) / width);
            }
        } else {
            // Back to the plain horizontal pager.
            setPageTransformer(false, null);
            // Undo what the vertical transformer left on the pages.
            for (int i = 0; i < getChildCount(); i++) {
                View page = getChildAt(i);
                page.setTranslationX(0);
                page.setTranslationY(0);
            }
        }
    }

    /**
     * Locks (true) or frees (false) the swiping by hand.
     */
    public void noScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked the pager neither intercepts nor consumes touches, so they go to the pages.
        if (noScroll) {
            return false;
        }
        if (swipeOrient == ORIENT_VERTICAL) {
            // swapXY changes the event in place. Swapping back after the check hands the children
            // their own coordinates.
            boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
            swapXY(ev);
            return intercepted;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll) {
            return false;
        }
        if (swipeOrient == ORIENT_VERTICAL) {
            return super.onTouchEvent(swapXY(ev));
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Maps a vertical move onto the horizontal axis the pager pages along.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Before layout the event passes unchanged, avoiding a division by zero.
        if (width == 0 || height == 0) {
            return ev;
        }
        // In a 1080x1920 pager, a touch at (100, 1440) becomes (810, 177.8). A finger moving up
        // then reads as a move to the left, toward the next page.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    /**
     * Lays the pages one under the other instead of side by side.
     */
    private static class VerticalTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // The X shift cancels the pager's side-by-side offset and the Y shift stacks the page
            // below. At position 1 the next page moves one width left and one height down.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
