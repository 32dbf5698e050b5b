package com.garmeren.android.events;

/**
 * Send again a room message that failed; id is the (negated) id of its Temp row.
 */
public class ResumeMessageEvent {
    /**
     * Negated, e.g. Temp row 42 arrives as -42.
     */
    public Long id;

    public ResumeMessageEvent(Long id) {
        this.id = id;
    }
}
