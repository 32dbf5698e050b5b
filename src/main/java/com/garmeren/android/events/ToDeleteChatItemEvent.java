package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * Delete the item shown in the item pager.
 */
public class ToDeleteChatItemEvent {
    /**
     * The item shown when delete was pressed, kept by reference.
     */
    public Chat chat;

    public ToDeleteChatItemEvent(Chat chat) {
        this.chat = chat;
    }
}
