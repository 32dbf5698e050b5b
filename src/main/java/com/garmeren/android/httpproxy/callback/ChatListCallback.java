package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Subclasses receive the chats of an answer as one list.
 */
public abstract class ChatListCallback extends BaseCallback {
    public abstract void callback(List<Chat> chats);
}
