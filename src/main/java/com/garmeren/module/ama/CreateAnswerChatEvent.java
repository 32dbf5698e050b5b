package com.garmeren.module.ama;

import com.garmeren.android.model.Chat;

/**
 * The recorder finished an answer: chat is the answer's post, or null when nothing was posted.
 */
public class CreateAnswerChatEvent {
    /**
     * Null when nothing was posted, so check before use.
     */
    public Chat chat;

    public CreateAnswerChatEvent(Chat chat) {
        this.chat = chat;
    }
}
