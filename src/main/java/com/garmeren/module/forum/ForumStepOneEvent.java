package com.garmeren.module.forum;

/**
 * Forum form, step one done: the topic's title and message.
 */
public class ForumStepOneEvent {
    /**
     * Both texts are passed on as given, with no trimming or null check here.
     */
    public String title;
    public String message;

    public ForumStepOneEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
