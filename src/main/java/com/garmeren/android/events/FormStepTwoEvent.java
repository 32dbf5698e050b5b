package com.garmeren.android.events;

/**
 * Market form, step two done: the price as typed.
 */
public class FormStepTwoEvent {
    /**
     * Kept as the typed string; parsing it to a number is left to receivers.
     */
    public String price;

    public FormStepTwoEvent(String price) {
        this.price = price;
    }
}
