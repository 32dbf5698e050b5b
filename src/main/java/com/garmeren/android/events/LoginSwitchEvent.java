package com.garmeren.android.events;

/**
 * Asks the sign-in screen to show one of its steps (which: -1 welcome, 0 sign-up, 1 sign-in,
 * 2..11 a sign-in service, -2 create profile, 20 anonymous, 21 policy, 22 terms, 23 claim...),
 * with the names and picture to fill a new profile with.
 */
public class LoginSwitchEvent {
    public int which;
    /**
     * The constructor leaves the names and the icon null; senders set them after, when needed.
     */
    public String firstName;
    public String lastName;
    public String iconUrl;

    public LoginSwitchEvent(int which) {
        this.which = which;
    }
}
