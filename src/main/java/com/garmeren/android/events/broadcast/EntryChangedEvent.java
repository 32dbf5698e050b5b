package com.garmeren.android.events.broadcast;

import com.garmeren.android.model.Chat;

/**
 * An entry (a broadcast or post) of the channel eventId changed; that channel's list reloads.
 */
public class EntryChangedEvent {
    /**
     * Selects which channel's list reloads; other channels ignore the event.
     */
    public Long eventId;
    public Chat chat;

    public EntryChangedEvent(Long eventId, Chat chat) {
        this.eventId = eventId;
        this.chat = chat;
    }
}
