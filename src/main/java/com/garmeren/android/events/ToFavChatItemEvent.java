package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * Favourite the item shown in the item pager.
 */
public class ToFavChatItemEvent {
    /**
     * The item shown when favourite was pressed, kept by reference.
     */
    public Chat chat;

    public ToFavChatItemEvent(Chat chat) {
        this.chat = chat;
    }
}
