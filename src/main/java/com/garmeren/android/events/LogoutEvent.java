package com.garmeren.android.events;

/**
 * The signed-in account is going away (sign-out, or another account signing in): screens that
 * hold the account's data drop it.
 */
public class LogoutEvent {
}
