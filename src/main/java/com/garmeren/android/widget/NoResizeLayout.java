package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layer of the story editor that keeps its full height while the keyboard is up, so the photo
 * and the drawing under the text don't squeeze.
 */
public class NoResizeLayout extends FrameLayout {
    private int fullWidth;
    private int fullHeight;

    public NoResizeLayout(Context context) {
        super(context);
    }

    public NoResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The same width with a smaller height means the keyboard came up, so the remembered
        // height is kept. A taller height, after the keyboard goes, becomes the new full height.
        if (width != fullWidth || height > fullHeight) {
            // A new width is a turn of the screen: start over from this size.
            fullWidth = width;
            fullHeight = height;
        }
        // Children are always measured at the full height, so a shrunken window covers their lower
        // part instead of squeezing them.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY));
    }
}
