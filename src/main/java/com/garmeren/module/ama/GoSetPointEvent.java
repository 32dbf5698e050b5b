package com.garmeren.module.ama;

/**
 * Opens the AMA price screen: from 0 the owner's set tile, 1 the visitor's help tip.
 */
public class GoSetPointEvent {
    /**
     * 0 opens the price setting. Any other value shows the help dialog.
     */
    public int from;

    public GoSetPointEvent(int from) {
        this.from = from;
    }
}
