package com.garmeren.android.events;

/**
 * The broadcast is over: the background music stops.
 */
public class StopBackgroundMusic {
}
