package com.garmeren.android.events;

import com.garmeren.android.model.Comment;

/**
 * The host accepted a viewer's call-in request; data is the request comment.
 */
public class AcceptCallEvent {
    /**
     * The viewer's request comment, not a reply from the host.
     */
    public Comment data;

    public AcceptCallEvent(Comment data) {
        this.data = data;
    }
}
