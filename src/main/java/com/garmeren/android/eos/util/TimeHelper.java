package com.garmeren.android.eos.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The recording timer of the short video and voice screens: one at a time, ticking every 100 ms
 * on the main thread (so a 15 s clip counts to 150) until cancel.
 */
public class TimeHelper {
    private static final long TICK = 100;
    /**
     * The handler and ticker are static, so only one timer runs in the whole app and its ticks
     * arrive on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable ticker;

    public static void setTimer(final TimeStateListener listener) {
        // Stops any earlier timer first, so two timers never tick at once.
        cancel();
        ticker = new Runnable() {
            // Each new timer counts from zero again.
            private int count = 0;

            @Override
            public void run() {
                count++;
                listener.TimeStateCallBack(count);
                // Re-posts only while this runnable is still the current timer, so a cancel or a
                // new setTimer made from inside the listener stops it.
                if (ticker == this) {
                    handler.postDelayed(this, TICK);
                }
            }
        };
        handler.postDelayed(ticker, TICK);
    }

    public static void cancel() {
        if (ticker != null) {
            handler.removeCallbacks(ticker);
            ticker = null;
        }
    }
}
