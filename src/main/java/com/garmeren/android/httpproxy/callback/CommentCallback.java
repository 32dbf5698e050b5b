package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

/**
 * Subclasses receive the single comment an answer holds.
 */
public abstract class CommentCallback extends BaseCallback {
    public abstract void callback(Comment comment);
}
