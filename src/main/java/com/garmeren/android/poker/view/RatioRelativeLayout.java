/*
 * Layout that, when its parent asks for an exact height, sets its own width to that height times
 * the ratio attribute. The height is first capped at the optional max-height attribute. Both
 * attributes default to 0, which turns that feature off.
 */
package com.garmeren.android.poker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmeren.android.poker.R;

public class RatioRelativeLayout extends RelativeLayout {

    private float mRatio;

    private int mMaxHeight;

    /**
     * Without attributes init is skipped, so ratio and max height stay 0 and the layout measures
     * like a plain RelativeLayout.
     */
    public RatioRelativeLayout(Context context) {
        super(context);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioRelativeLayout);

        mRatio = a.getFloat(R.styleable.RatioRelativeLayout_ratio, 0);

        mMaxHeight = a.getDimensionPixelSize(R.styleable.RatioRelativeLayout_ratio_max_height, 0);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The cap forces EXACTLY, but mode was read before it, so the width follows the ratio only
        // when the parent asked for an exact height; e.g. exact 800 with max 600 and ratio 1.5
        // measures 900 by 600.
        if (mMaxHeight > 0 && height > mMaxHeight) {
            height = mMaxHeight;
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }

        if (mode == View.MeasureSpec.EXACTLY && mRatio > 0) {

            // The cast truncates, so height 333 at ratio 0.5 gives width 166.
            int ratioWidth = (int) (height * mRatio);

            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ratioWidth, View.MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
