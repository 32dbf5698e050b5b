package com.garmeren.android.eos.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One timer for a chain request: setTimeOut arms it for a number of seconds (re-arming it drops
 * the earlier one), cancel disarms it. The listener runs on the main thread, where the request's
 * WebView lives.
 */
public class TimeOutHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public void setTimeOut(int seconds, final TimeOutListener listener) {
        cancel();
        pending = new Runnable() {
            @Override
            public void run() {
                // Cleared before the listener runs, so the listener can re-arm with setTimeOut
                // without cancel dropping the new timer.
                pending = null;
                listener.TimeOutCallBack();
            }
        };
        // Multiplying by a long keeps large seconds from overflowing an int, so 30 becomes 30000
        // ms. Zero or a negative value fires at once.
        handler.postDelayed(pending, seconds * 1000L);
    }

    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
