package com.garmeren.android.events;

/**
 * The buyer changed how many of an item go into the cart.
 */
public class ChangedQuantityEvent {
    /**
     * Carries only the number; which item it belongs to is left to the receiver.
     */
    public int quantity;

    public ChangedQuantityEvent(int quantity) {
        this.quantity = quantity;
    }
}
