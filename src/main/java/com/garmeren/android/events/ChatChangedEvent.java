package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

/**
 * A chat (post) changed: type 0 edited, 1 deleted, 2 added. Lists holding it update or reload.
 */
public class ChatChangedEvent {
    /**
     * Only 0, 1 and 2 have a meaning here; keep senders to those.
     */
    public int type;
    public Chat chat;

    public ChatChangedEvent(int type, Chat chat) {
        this.type = type;
        this.chat = chat;
    }
}
