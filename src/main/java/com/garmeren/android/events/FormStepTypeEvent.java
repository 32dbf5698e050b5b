package com.garmeren.android.events;

/**
 * A form's type step done: eventType is the id of the chosen category channel.
 */
public class FormStepTypeEvent {
    /**
     * A boxed Long, so it may be null; unboxing a null throws.
     */
    public Long eventType;

    public FormStepTypeEvent(Long eventType) {
        this.eventType = eventType;
    }
}
