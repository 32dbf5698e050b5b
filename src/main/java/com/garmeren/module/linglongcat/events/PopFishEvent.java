package com.garmeren.module.linglongcat.events;

/**
 * Marker event posted by the FishAlarm broadcast: time for a fish (or diamond) round.
 */
public class PopFishEvent {
    public PopFishEvent() {
    }
}
