package com.garmeren.module.eos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rings that spread out from the centre of the view and fade while the record button is held:
 * start adds a ring every duration / 3 ms, each growing to the view's edge over duration ms; stop
 * clears them.
 */
public class WaterRippleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> rings = new ArrayList<>();
    private long duration = 2000;
    private Interpolator interpolator = new LinearInterpolator();
    private boolean running;
    private long lastRing;

    public WaterRippleView(Context context) {
        super(context);
    }

    public WaterRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start() {
        if (!running) {
            running = true;
            // A time of 0 makes the first onDraw add a ring at once.
            lastRing = 0;
            invalidate();
        }
    }

    public void stop() {
        running = false;
        // Rings vanish at once instead of fading out.
        rings.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // With the default 2000 ms, a new ring comes every 666 ms (integer division), so about
        // three rings show at a time.
        if (running && now - lastRing >= duration / 3) {
            rings.add(now);
            lastRing = now;
        }
        // Rings end at the edge of the shorter side.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Each ring overwrites the paint's alpha, from 255 down to 0 whatever the colour's own
        // alpha is. The saved alpha is put back after the loop.
        int alpha = paint.getAlpha();
        Iterator<Long> it = rings.iterator();
        while (it.hasNext()) {
            // A ring 1000 ms into a 2000 ms life has a fraction of 0.5. With the linear
            // interpolator that means half the radius and an alpha of 127.
            float fraction = (now - it.next()) / (float) duration;
            if (fraction >= 1f) {
                // Finished rings are removed through the iterator so the list can change during
                // the loop.
                it.remove();
                continue;
            }
            float value = interpolator.getInterpolation(fraction);
            paint.setAlpha((int) (255 * (1f - value)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * value, paint);
        }
        paint.setAlpha(alpha);
        // The view redraws about every 16 ms until it has stopped and the last ring has faded.
        if (running || !rings.isEmpty()) {
            postInvalidateDelayed(16);
        }
    }
}
