/*
 * A frame layout shown as its own window and dragged by touching a separate anchor view rather
 * than the layout itself. The anchor's touch listener moves this layout's window and reports a
 * quick release as a click on the anchor. setWindow must supply the window manager and params
 * before any drag, since the move step uses both.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatLayoutWindow extends FrameLayout {

    private WindowManager mWindowManager;
    /**
     * Layout params passed to setWindow; their x and y are changed in place while dragging.
     */
    private WindowManager.LayoutParams mWindowParams;
    private float mStartX;
    private float mStartY;
    private long mStartTime;
    private View.OnClickListener mClickListener;

    public FloatLayoutWindow(@NonNull Context context) {
        super(context);
    }

    public FloatLayoutWindow(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatLayoutWindow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWindow(WindowManager windowManager, WindowManager.LayoutParams windowParams) {
        mWindowManager = windowManager;
        mWindowParams = windowParams;
    }

    /**
     * View whose touches drag the whole window; setAnchorView replaces any touch listener it
     * already had.
     */
    private View anchorView;

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        // The listener returns true for every event, so the anchor consumes the whole gesture and
        // does no click handling of its own; clicks come only through mClickListener.
        this.anchorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                getWindowVisibleDisplayFrame(rect);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates keep the delta correct while the window, and the
                        // anchor with it, moves under the finger.
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 更新浮动窗口位置参数
                        mWindowParams.x += (int) (event.getRawX() - mStartX);
                        mWindowParams.y += (int) (event.getRawY() - mStartY);
                        // 手动更新view布局，下面的更新可以生效
                        mWindowManager.updateViewLayout(FloatLayoutWindow.this, mWindowParams);

                        // Resetting the start point makes each move add only the step since the
                        // last event.
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The click is judged by time alone, under 100 ms from down to up however
                        // far the finger moved, and the anchor, not this layout, is passed to the
                        // listener.
                        if (System.currentTimeMillis() - mStartTime < 100) {
                            if (mClickListener != null) {
                                mClickListener.onClick(anchorView);
                                return true;
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The listener set here fires for quick taps on the anchor, not on this layout; if no anchor
     * has been set, it is never called.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }
}
