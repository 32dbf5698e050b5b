package com.garmeren.android.fragments.autoplay;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * One page of an autoplay pager. The host starts and pauses pages as they are selected and
 * disposes them when they leave the pager; each page reports to the host's PlayStateCallback.
 * mTimer measures the time a page has been shown: it reports the progress (0-100) of a
 * PAGE_DURATION slice and ends the page when the slice is over, so pages without an end of their
 * own (pictures, ads) move on too. A page ends once per start, whether the timer or its player
 * ends it first.
 */
public abstract class AbstractAutoplayFragment extends Fragment {
    /**
     * A 10 s slice counted in 200 ms ticks, so 50 ticks end a page.
     */
    public static final int PAGE_DURATION = 10000;
    private static final int TICK = 200;

    protected PlayStateCallback mCallback;
    protected boolean isReady = false;
    protected PageTimer mTimer = new PageTimer();
    private boolean finished = false;

    public void setPlayStateCallback(final PlayStateCallback callback) {
        if (callback == null) {
            mCallback = null;
            return;
        }
        // The wrapper lets onFinished through once per start. It stops the timer so a page its
        // player ended is not ended again by the timer.
        mCallback = new PlayStateCallback() {
            @Override
            public void onStarted() {
                callback.onStarted();
            }

            @Override
            public void onProgress(int progress) {
                callback.onProgress(progress);
            }

            @Override
            public void onFinished() {
                if (!finished) {
                    finished = true;
                    mTimer.pause();
                    callback.onFinished();
                }
            }
        };
    }

    public abstract void start();

    public abstract void pause();

    public abstract void dispose();

    @Override
    public void onDestroy() {
        // Removes a pending tick so none runs after the fragment is gone.
        mTimer.pause();
        super.onDestroy();
    }

    public interface PlayStateCallback {
        void onStarted();

        void onProgress(int progress);

        void onFinished();
    }

    /**
     * Counts the time shown on the main looper. start() begins a new slice after a finish or
     * goes on from where pause() left it.
     */
    public class PageTimer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int elapsed = 0;
        private boolean running = false;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // A tick that was already running when pause() came does nothing.
                if (!running) {
                    return;
                }
                elapsed += TICK;
                if (mCallback != null) {
                    // For example, elapsed 2600 gives 26. It is capped at 100.
                    mCallback.onProgress(Math.min(100, elapsed * 100 / PAGE_DURATION));
                }
                if (elapsed >= PAGE_DURATION) {
                    // Cleared before onFinished so the callback may start the timer again.
                    running = false;
                    if (mCallback != null) {
                        mCallback.onFinished();
                    }
                } else {
                    handler.postDelayed(this, TICK);
                }
            }
        };

        public void start() {
            // After a finish, from the player or the timer, a new slice starts from zero.
            // Otherwise the count goes on.
            if (finished || elapsed >= PAGE_DURATION) {
                finished = false;
                elapsed = 0;
            }
            // Keeps a second start from queuing a second tick chain.
            if (!running) {
                running = true;
                handler.postDelayed(tick, TICK);
            }
        }

        public void pause() {
            running = false;
            handler.removeCallbacks(tick);
        }

        public int getElapsed() {
            return elapsed;
        }
    }
}
