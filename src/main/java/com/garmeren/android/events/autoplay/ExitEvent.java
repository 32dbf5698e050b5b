package com.garmeren.android.events.autoplay;

/**
 * The autoplay overlay's close button: the autoplay screen ends.
 */
public class ExitEvent {
}
