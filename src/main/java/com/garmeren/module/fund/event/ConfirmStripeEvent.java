package com.garmeren.module.fund.event;

/**
 * The payer confirmed the amount on a Stripe payment screen (in cents) with a message.
 */
public class ConfirmStripeEvent {
    /**
     * In cents, so 1500 means 15.00.
     */
    public int amount;
    public String message;

    public ConfirmStripeEvent(int amount, String message) {
        this.amount = amount;
        this.message = message;
    }
}
