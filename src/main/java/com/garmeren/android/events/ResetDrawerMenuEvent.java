package com.garmeren.android.events;

/**
 * Asks the drawer to load its teams again and select the home row.
 */
public class ResetDrawerMenuEvent {
}
