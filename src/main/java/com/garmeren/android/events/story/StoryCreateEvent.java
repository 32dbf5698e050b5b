package com.garmeren.android.events.story;

/**
 * A story was posted; the lists that show stories reload.
 */
public class StoryCreateEvent {
}
