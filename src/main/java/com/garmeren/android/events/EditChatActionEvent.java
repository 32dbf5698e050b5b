package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * Edit the text of one message of a room.
 */
public class EditChatActionEvent {
    /**
     * The message whose text is to be edited, kept by reference.
     */
    public Chat chat;

    public EditChatActionEvent(Chat chat) {
        this.chat = chat;
    }
}
