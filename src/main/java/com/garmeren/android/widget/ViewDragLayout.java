package com.garmeren.android.widget;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The story editor's sticker layer: every child can be dragged about with a finger. The listener
 * hears when a child is picked up and where it is dropped (the finger's point in this layout).
 */
public class ViewDragLayout extends FrameLayout {
    public interface OnDragListener {
        void onPress(View childView, int x, int y);

        void onDrop(View childView, int x, int y);
    }

    private final ViewDragHelper dragHelper;
    private OnDragListener listener;
    /**
     * The last touch point, in this layout's coordinates. It is updated before ViewDragHelper sees
     * each event, so the listener gets the current point.
     */
    private int lastX;
    private int lastY;

    public ViewDragLayout(Context context) {
        this(context, null);
    }

    public ViewDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child may be picked up: the helper captures the topmost child under the
                // finger.
                return true;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                if (listener != null) {
                    listener.onPress(capturedChild, lastX, lastY);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                if (listener != null) {
                    listener.onDrop(releasedChild, lastX, lastY);
                }
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Positions are not clamped, so a child can be dragged partly or wholly outside
                // the layout.
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return top;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A non-zero range lets the helper take a drag even when it starts on a clickable
                // child.
                return getMeasuredWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getMeasuredHeight();
            }
        });
    }

    public void setOnDragListener(OnDragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastX = (int) ev.getX();
        lastY = (int) ev.getY();
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastX = (int) event.getX();
        lastY = (int) event.getY();
        dragHelper.processTouchEvent(event);
        // Always true, so the helper keeps getting the rest of a gesture that started on empty
        // space.
        return true;
    }
}
