package com.garmeren.android.events.story;

/**
 * Posted by the story editor when it starts writing the result files, so the host shows a
 * progress dialog until the StoryEditResultEvent arrives.
 */
public class StoryProgressEvent {
}
