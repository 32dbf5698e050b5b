// Stand-in for Kiip's me.kiip.sdk.Kiip (rewards): no reward service here, so sessions start and end
// with no reward (a null Poptart) through the Callback on the main thread.
package me.kiip.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class Kiip {
    private static Kiip sInstance;

    public interface Callback {
        void onFailed(Kiip manager, Exception error);

        void onFinished(Kiip manager, Poptart poptart);
    }

    private Kiip() {
    }

    public static synchronized Kiip init(Application application, String appKey, String appSecret) {
        if (sInstance == null) {
            sInstance = new Kiip();
        }
        return sInstance;
    }

    public static synchronized Kiip getInstance() {
        if (sInstance == null) {
            sInstance = new Kiip();
        }
        return sInstance;
    }

    public void startSession(Callback callback) {
        finish(callback);
    }

    public void endSession(Callback callback) {
        finish(callback);
    }

    /**
     * Always reports no reward (a null Poptart), where Kiip's own sessions can return one.
     */
    private void finish(final Callback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(Kiip.this, null);
            }
        });
    }
}
