package com.garmeren.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A countdown ring: an outline, an inner disc and an arc that runs down from full to empty over
 * timeMillis. The listener hears the progress (100 down to 0) as it runs.
 */
public class CustomizeProgressbar extends TextView {
    private static final int STEPS = 100;

    public interface OnCountdownProgressListener {
        void onProgress(int what, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int outLineColor = Color.BLACK;
    private int outLineWidth = 2;
    private int inCircleColor = Color.TRANSPARENT;
    private int progressColor = Color.BLUE;
    private int progressLineWidth = 8;
    private long timeMillis = 3000;
    private int progress = STEPS;
    private int listenerWhat;
    private OnCountdownProgressListener listener;

    /**
     * Each tick takes one step and reschedules until 0, so the listener hears 99 down to 0, never
     * 100.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            progress--;
            invalidate();
            if (listener != null) {
                listener.onProgress(listenerWhat, progress);
            }
            if (progress > 0) {
                // timeMillis is read on each tick, so a change takes effect during a run.
                postDelayed(this, timeMillis / STEPS);
            }
        }
    };

    public CustomizeProgressbar(Context context) {
        this(context, null);
    }

    public CustomizeProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutLineColor(int color) {
        outLineColor = color;
        invalidate();
    }

    public void setOutLineWidth(int width) {
        outLineWidth = width;
        invalidate();
    }

    public void setInCircleColor(int color) {
        inCircleColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setProgressLineWidth(int width) {
        progressLineWidth = width;
        invalidate();
    }

    public void setTimeMillis(long millis) {
        // At least STEPS ms, so each step lasts at least 1 ms; 3000 gives 30 ms steps.
        timeMillis = Math.max(STEPS, millis);
    }

    public void setCountdownProgressListener(int what, OnCountdownProgressListener listener) {
        this.listenerWhat = what;
        this.listener = listener;
    }

    /**
     * Runs the countdown from full.
     */
    public void start() {
        // Stopping first keeps a single tick chain running when start is called again.
        stop();
        progress = STEPS;
        invalidate();
        postDelayed(tick, timeMillis / STEPS);
    }

    public void reStart() {
        start();
    }

    public void stop() {
        removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaves no ticks pending on a detached view.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the wider stroke so the ring stays inside the view: a 100 px view with widths 2
        // and 8 gives radius 42.
        float radius = size / 2f - Math.max(outLineWidth, progressLineWidth);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inCircleColor);
        // The disc is filled before the outline so the outline stays on top.
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outLineWidth);
        paint.setColor(outLineColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStrokeWidth(progressLineWidth);
        paint.setColor(progressColor);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The arc runs clockwise from 12 o'clock; progress 25 sweeps 90 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / STEPS, false, paint);
        // The text is drawn last, over the ring.
        super.onDraw(canvas);
    }
}
