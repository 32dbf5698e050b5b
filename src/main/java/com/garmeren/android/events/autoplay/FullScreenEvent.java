package com.garmeren.android.events.autoplay;

/**
 * A tap on the playing item: the autoplay screen shows or hides its overlay.
 */
public class FullScreenEvent {
}
