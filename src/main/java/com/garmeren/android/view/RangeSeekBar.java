package com.garmeren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with one thumb (setValue(value)) or two (setValue(min, max)) over a range set in the
 * layout with android:min and android:max (0 to 100 otherwise). Moving a thumb tells the listener
 * the values of both thumbs (the right one equals the left one with one thumb).
 */
public class RangeSeekBar extends View {
    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rangeMin = 0;
    private float rangeMax = 100;
    private float leftValue = 0;
    private float rightValue = 100;
    private boolean twoThumbs = false;
    private int draggingThumb = 0;
    private float thumbRadius;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Indices follow this array: 0 reads max and 1 reads min, each with its default when
            // absent.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
            rangeMax = a.getInt(0, 100);
            rangeMin = a.getInt(1, 0);
            a.recycle();
        }
        // Both thumbs start at the two ends of the range.
        leftValue = rangeMin;
        rightValue = rangeMax;
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(3 * density);
        rangePaint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        rangePaint.setStrokeWidth(3 * density);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(2 * density, 0, density, Color.GRAY);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * One-thumb mode: both values are equal and clamped into range. Neither setter calls the
     * listener; only touches do.
     */
    public void setValue(float value) {
        twoThumbs = false;
        leftValue = clamp(value);
        rightValue = leftValue;
        invalidate();
    }

    /**
     * Takes its arguments in either order; the smaller one goes left.
     */
    public void setValue(float min, float max) {
        twoThumbs = true;
        leftValue = clamp(Math.min(min, max));
        rightValue = clamp(Math.max(min, max));
        invalidate();
    }

    public float getLeftValue() {
        return leftValue;
    }

    public float getRightValue() {
        return rightValue;
    }

    private float clamp(float value) {
        return Math.max(rangeMin, Math.min(rangeMax, value));
    }

    private float start() {
        return getPaddingLeft() + thumbRadius;
    }

    private float length() {
        // Track length in px between the end thumb centres. It is at least 1, so toValue never
        // divides by zero before layout.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    /**
     * Linear map: with range 0..100, start 30 and length 200, value 25 lands at 30 + 0.25 * 200 =
     * 80.
     */
    private float toX(float value) {
        return start() + (value - rangeMin) / (rangeMax - rangeMin) * length();
    }

    private float toValue(float x) {
        // Clamped, so dragging past an end pins the thumb at rangeMin or rangeMax.
        return clamp(rangeMin + (x - start()) / length() * (rangeMax - rangeMin));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three thumb radii plus padding: 30 px at density 1 with no padding.
        int height = (int) (thumbRadius * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(start(), y, start() + length(), y, linePaint);
        // With one thumb, the coloured part runs from the track start to that thumb.
        float from = twoThumbs ? toX(leftValue) : start();
        canvas.drawLine(from, y, toX(twoThumbs ? rightValue : leftValue), y, rangePaint);
        canvas.drawCircle(toX(leftValue), y, thumbRadius, thumbPaint);
        if (twoThumbs) {
            canvas.drawCircle(toX(rightValue), y, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Picks the thumb nearer the finger. On a tie, or with one thumb, it picks the
                // left thumb.
                if (twoThumbs && Math.abs(x - toX(rightValue)) < Math.abs(x - toX(leftValue))) {
                    draggingThumb = 2;
                } else {
                    draggingThumb = 1;
                }
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb goes to the finger at once
            case MotionEvent.ACTION_MOVE:
                float value = toValue(x);
                if (draggingThumb == 2) {
                    // The thumbs can meet but never cross.
                    rightValue = Math.max(value, leftValue);
                } else if (twoThumbs) {
                    leftValue = Math.min(value, rightValue);
                } else {
                    leftValue = value;
                    rightValue = value;
                }
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(this, leftValue, rightValue, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The next ACTION_DOWN chooses the thumb again.
                draggingThumb = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
