package com.garmeren.module.xingzuo.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded progress bar from 0 to 100 percent; setSmoothPercent slides the fill to the new value.
 */
public class MagicProgressBar extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float percent;
    /**
     * percent is the target. drawPercent is what onDraw shows, and it trails percent while an
     * animation runs.
     */
    private float drawPercent;
    private ValueAnimator animator;

    public MagicProgressBar(Context context) {
        this(context, null);
    }

    public MagicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(0x33ffffff);
        fillPaint.setColor(0xffffc107);
    }

    /**
     * The percent last set, 0 to 100.
     */
    public float getPercent() {
        return percent;
    }

    public void setPercent(float value) {
        percent = Math.max(0, Math.min(100, value));
        drawPercent = percent;
        invalidate();
    }

    public void setSmoothPercent(float value) {
        // Clamped to 0 to 100 before it becomes the animation's end.
        percent = Math.max(0, Math.min(100, value));
        if (animator != null) {
            animator.cancel();
        }
        // Starting from drawPercent means a new value set mid-animation continues from where the
        // fill stands.
        animator = ValueAnimator.ofFloat(drawPercent, percent);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawPercent = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height gives both bars round ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, backPaint);
        // Fill width. Example: width 200 at 37.5 percent gives 75px.
        rect.right = getWidth() * drawPercent / 100f;
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
}
