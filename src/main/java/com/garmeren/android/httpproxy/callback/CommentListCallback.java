package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Subclasses receive the comments of an answer as one list.
 */
public abstract class CommentListCallback extends BaseCallback {
    public abstract void callback(List<Comment> comments);
}
