package com.garmeren.android.httpproxy.callback;

/**
 * Subclasses receive the ids of an answer as one array.
 */
public abstract class IdArrayCallback extends BaseCallback {
    public abstract void callback(long[] ids);
}
