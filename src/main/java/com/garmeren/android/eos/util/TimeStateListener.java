package com.garmeren.android.eos.util;

/**
 * Told on each tick of TimeHelper's timer, with the ticks counted so far (tenths of a second).
 */
public interface TimeStateListener {
    /**
     * The count starts at 1, so 10 means one second has passed.
     */
    void TimeStateCallBack(int time);
}
