package com.garmeren.android.events;

/**
 * The short-video camera made a clip (path) or a photo; localPath, when set, is where a copy is
 * to be saved in the gallery.
 */
public class ShortVideoResultEvent {
    public String path;
    /**
     * Null when no gallery copy is wanted; path is set either way.
     */
    public String localPath;

    public ShortVideoResultEvent(String path, String localPath) {
        this.path = path;
        this.localPath = localPath;
    }
}
