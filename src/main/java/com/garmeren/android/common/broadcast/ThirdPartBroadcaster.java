package com.garmeren.android.common.broadcast;

import android.app.Activity;

import com.garmeren.android.common.login.LoginProxy;

/**
 * A broadcast that streams to another platform (YouTube, Facebook): init signs in (the returned
 * proxy gets the sign-in's activity results) and says when the live event can be made; work
 * makes it and gives its RTMP endpoint; complete ends it; getReplayUrl is where it can be watched
 * after.
 */
public interface ThirdPartBroadcaster {
    LoginProxy init(Activity activity, BroadcasterProcessCallback callback);

    void work(String title);

    void complete();

    String getReplayUrl();
}
