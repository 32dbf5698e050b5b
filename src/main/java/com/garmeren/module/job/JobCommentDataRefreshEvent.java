package com.garmeren.module.job;

import com.garmeren.android.model.Comment;

/**
 * A comment was added to (add true) or removed from (add false) the job on screen.
 */
public class JobCommentDataRefreshEvent {
    public boolean add;
    public Comment comment;

    public JobCommentDataRefreshEvent(boolean add, Comment comment) {
        this.add = add;
        this.comment = comment;
    }
}
