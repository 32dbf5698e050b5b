/*
 * A draggable image view that sits in its own window through WindowManager. It moves that window
 * as the finger moves and reports a short press as a click. It also tells an optional touch
 * listener about every touch event that is not delivered as a click.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FloatIconView extends AppCompatImageView {
    private View.OnClickListener mClickListener;
    private float mStartX;
    private float mStartY;
    private long mStartTime;

    private WindowManager windowManager;
    /**
     * Layout params of the window holding this view. They must be set through setWindowParams
     * before the first drag, because ACTION_MOVE changes their x and y in place.
     */
    private WindowManager.LayoutParams windowManagerParams;
    private IconTouchListener iconTouchListener;

    public FloatIconView(Context context) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    public void setWindowParams(WindowManager.LayoutParams windowParams) {
        this.windowManagerParams = windowParams;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used rather than view-local ones, because the view
                // moves under the finger during a drag and local coordinates would shift with it.
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mStartTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // 更新浮动窗口位置参数
                windowManagerParams.x += (int) (event.getRawX() - mStartX);
                windowManagerParams.y += (int) (event.getRawY() - mStartY);
                // 手动更新view布局，下面的更新可以生效
                windowManager.updateViewLayout(this, windowManagerParams);

                // Resetting the start point makes each move add only the distance since the
                // previous event; e.g. raw x going 100, 110, 125 adds 10 then 15, not 10 then 25.
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A click is judged by duration alone: under 100 ms from down to up, however far
                // the finger moved. When a click listener is set, this returns before the touch
                // listener runs.
                if (System.currentTimeMillis() - mStartTime < 100) {
                    if (mClickListener != null) {
                        mClickListener.onClick(this);
                        return true;
                    }
                }
                break;
        }
        // Reached for down, move, a slow up, a quick up with no click listener, and any other
        // action.
        if (iconTouchListener != null) {
            iconTouchListener.touched();
        }
        return true;
    }

    /**
     * The view's own click handling is bypassed because onTouchEvent never calls super; the
     * listener stored here is called only from the quick-release check.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mClickListener = l;
    }

    public void setIconTouchListener(IconTouchListener iconTouchListener) {
        this.iconTouchListener = iconTouchListener;
    }

    public interface IconTouchListener {
        void touched();
    }
}
