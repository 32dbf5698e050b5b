// Stand-in for AndServer 1.x's com.yanzhenjie.andserver.Server: a local HTTP server that can be
// started and stopped, telling its Listener on the main thread.
package com.yanzhenjie.andserver;

public interface Server {
    void start();

    void stop();

    boolean isRunning();

    interface Listener {
        void onStarted();

        void onStopped();

        void onError(Exception e);
    }
}
