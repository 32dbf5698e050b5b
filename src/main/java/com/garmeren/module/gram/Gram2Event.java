package com.garmeren.module.gram;

/**
 * The chat shortcut on the story camera was tapped where the camera was opened from a chat;
 * show says the chat is to be shown.
 */
public class Gram2Event {
    /**
     * The only data the event carries; receivers read it directly.
     */
    public boolean show;

    public Gram2Event(boolean show) {
        this.show = show;
    }
}
