package com.garmeren.android.common.broadcast;

/**
 * Steps of making a live event on another platform.
 */
public interface BroadcasterProcessCallback {
    /** Signed in: the live event may be made now. */
    void shouldCreate();

    /** A step to show the broadcaster; an empty message clears it. */
    void statusMessage(String msg);

    /** The live event is ready to receive the stream at rtmpDomain + rtmpVhost. */
    void createSuccess(String rtmpDomain, String rtmpVhost, String replayDomain);
}
