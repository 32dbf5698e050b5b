package com.garmeren.android.media.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around the camera preview: a tap on it focuses the camera.
 */
public class CameraFrameLayout extends FrameLayout {
    private CameraGLView mCameraView;

    public CameraFrameLayout(Context context) {
        super(context);
    }

    public CameraFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCameraView(CameraGLView cameraView) {
        mCameraView = cameraView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focuses only when the finger lifts, once per tap.
        if (event.getAction() == MotionEvent.ACTION_UP && mCameraView != null) {
            mCameraView.autoFocus();
            // The tap is also passed on as a click, so accessibility services see it.
            performClick();
        }
        // Returning true takes the whole gesture; without the DOWN the UP would never arrive.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
