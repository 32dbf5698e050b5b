package com.garmeren.module.zorro.event;

/**
 * The variant chosen on the poll select screen (PollSelectFragment.FRAGMENT_*_PULL/QUZI).
 */
public class ZorroChangeFragmentEvent {
    /**
     * Compared against those constants; any other value is passed on as is.
     */
    public int flag;

    public ZorroChangeFragmentEvent(int flag) {
        this.flag = flag;
    }
}
