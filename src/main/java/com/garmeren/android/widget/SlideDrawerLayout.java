package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The panel at the bottom of the map channels holding the channel's menu: dragged down it slides
 * away until only its top edge shows; dragged up it comes back. It settles at whichever end is
 * nearer when the finger lifts.
 */
public class SlideDrawerLayout extends LinearLayout {
    private final int touchSlop;
    /**
     * Closed, the panel still shows its top 24 dp.
     */
    private final int peek;
    private float downY;
    private float startTranslation;
    private boolean dragging;

    public SlideDrawerLayout(Context context) {
        this(context, null);
    }

    public SlideDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        peek = Math.round(24 * getResources().getDisplayMetrics().density);
    }

    private float maxTranslation() {
        // The full slide leaves peek pixels showing. A panel no taller than peek, or not yet laid
        // out, cannot slide.
        return Math.max(0, getHeight() - peek);
    }

    public boolean isOpened() {
        // Only fully open counts. A panel partway through a drag or animation is not opened.
        return getTranslationY() == 0;
    }

    public void open() {
        animate().translationY(0).setDuration(200);
    }

    public void close() {
        // The target comes from the current height. Before layout that is 0, so the panel stays
        // where it is.
        animate().translationY(maxTranslation()).setDuration(200);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is recorded here too, because when the drag is taken from a
                // child, onTouchEvent never sees the down.
                downY = ev.getRawY();
                startTranslation = getTranslationY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A vertical move past the touch slop takes the gesture from the children. Smaller
                // moves stay with them as taps.
                if (Math.abs(ev.getRawY() - downY) > touchSlop) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                startTranslation = getTranslationY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Screen Y is used because the panel moves under the finger, which would shift a
                // view-local Y.
                float y = startTranslation + ev.getRawY() - downY;
                // The position is clamped between open (0) and closed (maxTranslation()).
                setTranslationY(Math.max(0, Math.min(y, maxTranslation())));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Example: height 300 with peek 72 px (density 3) gives 228. Past 114 the panel
                // closes; at or before it, it opens.
                if (getTranslationY() > maxTranslation() / 2) {
                    close();
                } else {
                    open();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
