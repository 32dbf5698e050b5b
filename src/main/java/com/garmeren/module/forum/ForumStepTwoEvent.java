package com.garmeren.module.forum;

import java.util.List;

/**
 * Forum form, step two done: the local paths of the chosen photos (".img") and videos (".mp4"),
 * whether to send the location, and an optional link.
 */
public class ForumStepTwoEvent {
    /**
     * Photos and videos share this list, and the ".img" or ".mp4" ending tells them apart.
     */
    public List<String> path;
    /**
     * True when the location is to be sent with the topic.
     */
    public boolean checked;
    public String link;

    public ForumStepTwoEvent(List<String> path, boolean checked, String link) {
        this.path = path;
        this.checked = checked;
        this.link = link;
    }
}
