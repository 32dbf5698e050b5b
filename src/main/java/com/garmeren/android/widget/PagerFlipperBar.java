package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dots under a pager: one a page, the current page's dot filled.
 */
public class PagerFlipperBar extends View {
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These are pixels and are not scaled by density. Both default to 8.
     */
    private int radius = 8;
    private int margin = 8;
    private int count = 0;
    private int index = 0;

    public PagerFlipperBar(Context context) {
        super(context);
        init();
    }

    public PagerFlipperBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        onPaint.setColor(Color.WHITE);
        // Unselected dots are white at alpha 110 of 255, about 43% opaque.
        offPaint.setColor(Color.argb(110, 255, 255, 255));
    }

    /**
     * The dots' size and the space between them, in pixels.
     */
    public void setSize(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
        requestLayout();
        invalidate();
    }

    /**
     * A relayout is needed because the width depends on count. An index outside 0..count-1 leaves
     * every dot unfilled.
     */
    public void reset(int count, int index) {
        this.count = count;
        this.index = index;
        requestLayout();
        invalidate();
    }

    /**
     * Only the filled dot changes and the size stays the same, so no layout is needed.
     */
    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 3 dots with radius 8 and margin 8 take 3*16 + 2*8 = 64 px, plus padding. Zero
        // dots take only the padding.
        int width = count > 0 ? count * radius * 2 + (count - 1) * margin : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(radius * 2 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int total = count > 0 ? count * radius * 2 + (count - 1) * margin : 0;
        // The row is centred on the full width, and x starts at the first dot's centre.
        float x = (getWidth() - total) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == index ? onPaint : offPaint);
            x += radius * 2 + margin;
        }
    }
}
