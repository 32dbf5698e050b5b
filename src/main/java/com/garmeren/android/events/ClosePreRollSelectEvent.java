package com.garmeren.android.events;

/**
 * The pre-roll picker was closed without going live.
 */
public class ClosePreRollSelectEvent {
}
