// Stand-in for librestreaming's me.lake.librestreaming.view.AspectTextureView: a TextureView that
// keeps a width/height ratio (MODE_INSIDE fits inside its bounds, MODE_OUTSIDE covers them).
package me.lake.librestreaming.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AspectTextureView extends TextureView {
    public static final int MODE_FITXY = 0;
    public static final int MODE_INSIDE = 1;
    public static final int MODE_OUTSIDE = 2;

    private int mMode = MODE_FITXY;
    private double mRatio;

    public AspectTextureView(Context context) {
        super(context);
    }

    public AspectTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int mode, double ratio) {
        if (ratio <= 0 || (mMode == mode && mRatio == ratio)) {
            return;
        }
        mMode = mode;
        mRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMode == MODE_FITXY || mRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width == 0 || height == 0) {
            return;
        }
        boolean wider = (double) width / height > mRatio;
        if (wider == (mMode == MODE_INSIDE)) {
            width = (int) (height * mRatio);
        } else {
            height = (int) (width / mRatio);
        }
        setMeasuredDimension(width, height);
    }
}
