package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * A pre-roll video was picked (isPlay, previewed from url) or unpicked in the pre-roll list.
 */
public class PreRollSelectEvent {
    public Chat chat;
    public String url;
    /**
     * false means unpicked; chat names the video in both cases.
     */
    public boolean isPlay;

    public PreRollSelectEvent(Chat chat, String url, boolean isPlay) {
        this.chat = chat;
        this.url = url;
        this.isPlay = isPlay;
    }
}
