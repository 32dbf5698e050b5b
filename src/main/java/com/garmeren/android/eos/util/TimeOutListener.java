package com.garmeren.android.eos.util;

/**
 * Told when a TimeOutHelper's time has run out.
 */
public interface TimeOutListener {
    /**
     * Runs on the main thread, and the helper is already disarmed when it does.
     */
    void TimeOutCallBack();
}
