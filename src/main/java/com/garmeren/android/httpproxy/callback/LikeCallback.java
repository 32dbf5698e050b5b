package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Like;

/**
 * Subclasses receive the single like an answer holds.
 */
public abstract class LikeCallback extends BaseCallback {
    public abstract void callback(Like like);
}
