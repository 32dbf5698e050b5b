package com.garmeren.module.xingzuo.listener;

/**
 * Told by a LoopView of the item that stands in its middle once a scroll has settled.
 */
public interface LoopScrollListener {

    /**
     * item is an index into the wheel's list, from 0 to its size minus one.
     */
    void onItemSelect(int item);
}
