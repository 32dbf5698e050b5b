package com.garmeren.android.events.story;

/**
 * Posted by the story editor's send button: the host moves on to the send page.
 */
public class StoryToSendEvent {
}
