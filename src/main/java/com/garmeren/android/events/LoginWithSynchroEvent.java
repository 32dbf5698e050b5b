package com.garmeren.android.events;

/**
 * Asks the sign-in screen to show the QR code that another signed-in device approves.
 */
public class LoginWithSynchroEvent {
}
