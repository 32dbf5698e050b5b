package com.garmeren.android.events.broadcast;

/**
 * The host showed a picture during the broadcast; coverUrl is the picture.
 */
public class HostPhotoCommentEvent {
    /**
     * The picture's URL, shown to viewers while the broadcast runs.
     */
    public String coverUrl;

    public HostPhotoCommentEvent(String coverUrl) {
        this.coverUrl = coverUrl;
    }
}
