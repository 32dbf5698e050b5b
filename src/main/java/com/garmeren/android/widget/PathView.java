package com.garmeren.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The time line drawn round the edge of a short clip while it records or plays: it runs once round
 * a width x height frame, clockwise from the top-left corner, in the clip's duration.
 */
public class PathView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path drawn = new Path();
    private PathMeasure measure;
    /**
     * The default is 10 s. A new duration takes effect only at the next start().
     */
    private long duration = 10000;
    private float fraction = 0f;
    private ValueAnimator animator;

    public PathView(Context context) {
        super(context);
        init();
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp wide.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.RED);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Each call starts again from an empty line and cancels the run in progress. width and height
     * are in pixels.
     */
    public void start(int width, int height) {
        // The frame is inset by half the stroke so the whole stroke lies inside the frame rather
        // than half beyond it.
        float half = paint.getStrokeWidth() / 2;
        path.reset();
        path.moveTo(half, half);
        path.lineTo(width - half, half);
        path.lineTo(width - half, height - half);
        path.lineTo(half, height - half);
        // Closing adds the left edge back to the start. With stroke s, the loop is 2(w + h) - 4s
        // long; for 100 x 200 with s = 8 that is 568 px.
        path.close();
        measure = new PathMeasure(path, false);
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction rises linearly from 0 to 1 over the duration and then stays at 1,
                // so the full frame remains drawn.
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measure == null) {
            return;
        }
        drawn.reset();
        // This draws the first fraction of the loop from the top-left corner. startWithMoveTo
        // makes the segment begin at its own start point.
        measure.getSegment(0, measure.getLength() * fraction, drawn, true);
        canvas.drawPath(drawn, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the updates that would keep invalidating a view no longer on screen.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
