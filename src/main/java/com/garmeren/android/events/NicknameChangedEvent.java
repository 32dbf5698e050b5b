package com.garmeren.android.events;

/**
 * The host user's first and last name were saved.
 */
public class NicknameChangedEvent {
    public String firstName;
    public String lastName;

    public NicknameChangedEvent(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
