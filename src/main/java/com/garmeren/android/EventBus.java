package com.garmeren.android;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one Otto bus. Events posted off the main thread are handed to the main thread, so
 * every @Subscribe method runs there, as the screens expect.
 */
public class EventBus {
    private static final Bus BUS = new MainThreadBus();

    public static Bus getBus() {
        return BUS;
    }

    private static class MainThreadBus extends Bus {
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ANY is used because posts come from any thread and post() moves them to the main
            // thread itself. With MAIN, Otto would throw on other threads.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            // On the main thread, subscribers run before post() returns; from another thread they
            // run later, after post() has returned.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This calls Bus.post rather than this override, so the event is not
                        // handed over again.
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
