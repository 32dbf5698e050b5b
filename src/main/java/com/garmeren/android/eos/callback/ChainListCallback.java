package com.garmeren.android.eos.callback;

import com.garmeren.android.model.Chat;

import java.util.List;

/**
 * Answer of a chain list (stories, contacts, messages, zodiacs, ads...), each entry as a Chat;
 * the list is null on failure.
 */
public interface ChainListCallback {
    /**
     * Read chatList only when success is true; on failure the list is null.
     */
    void callback(boolean success, List<Chat> chatList);
}
