package com.garmeren.android.events.broadcast;

/**
 * The broadcast being watched goes on.
 */
public class ResumePlayEvent {
}
