package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * A participant's tile in a video room was tapped; chat.Message holds the participant's account.
 */
public class TwilioUserDataEvent {
    /**
     * Its Message field, not a user field, holds the participant's account.
     */
    public Chat chat;

    public TwilioUserDataEvent(Chat chat) {
        this.chat = chat;
    }
}
