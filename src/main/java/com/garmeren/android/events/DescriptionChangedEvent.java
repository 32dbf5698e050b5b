package com.garmeren.android.events;

/**
 * The host user's description was saved.
 */
public class DescriptionChangedEvent {
    /**
     * The saved text, so listeners can show it without reloading the profile.
     */
    public String description;

    public DescriptionChangedEvent(String description) {
        this.description = description;
    }
}
