/*
 * Holds the result of a story edit: one of the three ACTION_ codes, the text, media paths and two
 * flags. The position argument of both constructors fills withLocation, and path fills imagePath.
 */
package com.garmeren.android.events.story;

/**
 * Feedback story edit result notification
 */
public class StoryEditResultEvent {
    public final static int ACTION_SAVE = 0;
    public final static int ACTION_STORY = 1;
    public final static int ACTION_SEND = 2;

    public int action;
    public String text;
    public String imagePath;
    public String videoPath;
    public boolean withLocation;
    public boolean isPrivate;

    /**
     * This constructor leaves videoPath null, which separates an image-only result from the
     * six-argument form; action is stored unchecked.
     */
    public StoryEditResultEvent(int action, String text, String path, boolean position, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = path;
        this.withLocation = position;
        this.isPrivate = isPrivate;
    }

    public StoryEditResultEvent(int action, String text, String path, String videoPath, boolean position, boolean isPrivate) {
        this.action = action;
        this.text = text;
        this.imagePath = path;
        this.videoPath = videoPath;
        this.withLocation = position;
        this.isPrivate = isPrivate;
    }
}
