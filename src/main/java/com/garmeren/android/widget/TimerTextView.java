package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A countdown that ticks down once a second from {days, hours, minutes, seconds} to zero and stops.
 * Its style says how much it shows: 0 d:hh:mm:ss, 1 hh:mm:ss, 2 the seconds left alone.
 */
public class TimerTextView extends TextView implements Runnable {
    public static final int STYLE_DAYS = 0;
    public static final int STYLE_HOURS = 1;
    public static final int STYLE_SECONDS = 2;

    private int style = STYLE_HOURS;
    private long left;
    private boolean run = false;

    public TimerTextView(Context context) {
        super(context);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimes(int style, long[] times) {
        this.style = style;
        // times needs at least four entries. Example: {1, 2, 3, 4} gives 86400 + 7200 + 180 + 4 =
        // 93784 s.
        left = times[0] * 86400 + times[1] * 3600 + times[2] * 60 + times[3];
        show();
    }

    public boolean isRun() {
        return run;
    }

    /**
     * Any pending tick is removed first, so repeated calls never stack ticks. The first tick comes
     * a second later, and false only stops.
     */
    public void beginRun(boolean start) {
        removeCallbacks(this);
        run = start;
        if (start) {
            postDelayed(this, 1000);
        }
    }

    @Override
    public void run() {
        if (!run) {
            return;
        }
        // The count never goes below zero. Started at zero, it ticks once, shows 0 and stops.
        if (left > 0) {
            left--;
        }
        show();
        if (left > 0) {
            postDelayed(this, 1000);
        } else {
            run = false;
        }
    }

    private void show() {
        long days = left / 86400;
        long hours = left % 86400 / 3600;
        long minutes = left % 3600 / 60;
        long seconds = left % 60;
        if (style == STYLE_SECONDS) {
            setText(String.valueOf(left));
        } else if (style == STYLE_DAYS) {
            // 93784 s shows as "1:02:03:04".
            setText(String.format("%d:%02d:%02d:%02d", days, hours, minutes, seconds));
        } else {
            // Days fold into hours here: 93784 s shows as "26:03:04".
            setText(String.format("%02d:%02d:%02d", days * 24 + hours, minutes, seconds));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending tick is dropped and run is cleared, so a reattached view stays still until
        // beginRun(true).
        removeCallbacks(this);
        run = false;
        super.onDetachedFromWindow();
    }
}
