package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * A chain story that had failed was sent again; chat is the failed row to drop from the list.
 */
public class StoryResendSuccess {
    /**
     * The old failed row, not the newly sent story.
     */
    public Chat chat;

    public StoryResendSuccess(Chat chat) {
        this.chat = chat;
    }
}
