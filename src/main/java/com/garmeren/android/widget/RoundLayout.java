package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A tile with rounded corners and a coloured border (the room and station tiles mark the one
 * playing or picked with the border colour).
 */
public class RoundLayout extends RelativeLayout {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public RoundLayout(Context context) {
        super(context);
        init();
    }

    public RoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        radius = 8 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        // The border is transparent by default, so nothing shows until setRoundBorderColor().
        borderPaint.setColor(Color.TRANSPARENT);
        setWillNotDraw(false);
    }

    public void setRoundBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public int getRoundBorderColor() {
        return borderPaint.getColor();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float half = borderPaint.getStrokeWidth() / 2;
        // The inset of half the stroke keeps the whole border inside the view, and the clip
        // follows the border's centre line.
        rect.set(half, half, getWidth() - half, getHeight() - half);
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Only the children are clipped. The border is drawn after the restore, unclipped and on
        // top of them.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
    }
}
