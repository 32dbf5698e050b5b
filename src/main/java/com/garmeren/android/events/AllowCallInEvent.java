/*
 * Holds whether incoming calls are allowed, set by its constructor.
 */
package com.garmeren.android.events;

public class AllowCallInEvent {
    public boolean isAllowCallIn = false;

    public AllowCallInEvent(boolean isAllowCallIn) {
        this.isAllowCallIn = isAllowCallIn;
    }
}
