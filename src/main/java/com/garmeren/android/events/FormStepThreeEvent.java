package com.garmeren.android.events;

/**
 * Market form, step three done: tag is the local path of the chosen photo or video, isChecked
 * whether to send the location, link an optional web link.
 */
public class FormStepThreeEvent {
    /**
     * Declared as Object, so receivers cast it before using it as a path.
     */
    public Object tag;
    public boolean isChecked;
    public String link;

    public FormStepThreeEvent(Object tag, boolean isChecked, String link) {
        this.tag = tag;
        this.isChecked = isChecked;
        this.link = link;
    }
}
