package com.garmeren.android.events;

/**
 * Market form, step one done: the title and description of the goods.
 */
public class FormStepOneEvent {
    public String title;
    /**
     * content holds the goods' description; both fields are raw user text.
     */
    public String content;

    public FormStepOneEvent(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
