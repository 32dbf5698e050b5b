package com.garmeren.android.events.broadcast;

/**
 * The broadcast being watched pauses.
 */
public class PausePlayEvent {
}
