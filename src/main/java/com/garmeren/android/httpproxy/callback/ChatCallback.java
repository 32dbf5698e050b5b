package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Answer of the chat (item) requests. The proxies call callback(chat, comments); a callback that
 * needs no comments overrides callback(chat) instead. A list answer comes to callback(chats).
 */
public class ChatCallback extends BaseCallback {

    /**
     * Drops the comments and passes the chat on, so a subclass overriding only callback(chat)
     * still gets it.
     */
    public void callback(Chat chat, List<Comment> comments) {
        callback(chat);
    }

    public void callback(Chat chat) {
    }

    /**
     * Does nothing unless overridden; the other two never call it.
     */
    public void callback(List<Chat> chats) {
    }
}
