package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

import java.util.ArrayList;
import java.util.List;

/**
 * An action on the messages selected in a room: 0 forward, 1 favourite, 2 delete. count counts
 * the finished requests.
 */
public class MultiChatActionEvent {
    public int action;
    public List<Chat> chats = new ArrayList<>();
    /**
     * Starts at 0 and equals chats.size() once every request has finished.
     */
    public int count;

    public MultiChatActionEvent(int action) {
        this.action = action;
    }
}
