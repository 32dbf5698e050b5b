package com.garmeren.module.linglongcat.events;

/**
 * Marker event: the back button of a pushed item inside the linglongcat home was tapped.
 */
public class ItemBackEvent {
    public ItemBackEvent() {
    }
}
