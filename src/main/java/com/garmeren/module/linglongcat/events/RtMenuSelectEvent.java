package com.garmeren.module.linglongcat.events;

/**
 * Tells the host whether its right action-bar menu is the selected tab.
 */
public class RtMenuSelectEvent {
    public boolean isSelected;

    public RtMenuSelectEvent(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
