package com.garmeren.android.events;

/**
 * VoicePlayService's playing position: the url being played, the position and the length (ms).
 */
public class RefreshVoiceProgressEvent {
    public String url;
    /**
     * The position in ms despite its name; url tells which playback it belongs to.
     */
    public int index;
    public long duration;

    public RefreshVoiceProgressEvent(String url, int index, long duration) {
        this.url = url;
        this.index = index;
        this.duration = duration;
    }
}
