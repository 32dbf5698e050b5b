package com.garmeren.module.gram;

/**
 * The chat shortcut on the story camera was tapped where the camera was opened from the map.
 */
public class GramEvent {
}
