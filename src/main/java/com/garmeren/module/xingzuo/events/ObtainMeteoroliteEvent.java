package com.garmeren.module.xingzuo.events;

import com.garmeren.android.model.Chat;

/**
 * Posted when a falling meteorite (the chat that holds its points) was caught.
 */
public class ObtainMeteoroliteEvent {
    public boolean isUpdatePoints;
    public Chat mChat;

    /**
     * Both fields are public and set only here; a receiver reads them exactly as posted.
     */
    public ObtainMeteoroliteEvent(boolean isUpdatePoints, Chat mChat) {
        this.isUpdatePoints = isUpdatePoints;
        this.mChat = mChat;
    }
}
