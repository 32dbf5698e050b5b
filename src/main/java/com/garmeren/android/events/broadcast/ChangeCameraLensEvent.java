package com.garmeren.android.events.broadcast;

/**
 * The broadcaster switched between the front and back camera.
 */
public class ChangeCameraLensEvent {
}
