package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A message of a chat room kept on the device: the chat's JSON, its room and its time.
 */
public class ChatMessage extends Model {
    @Column(name = "id")
    public Long id;

    @Column(name = "roomid")
    public Long roomId;

    @Column(name = "content")
    public String content;

    @Column(name = "time")
    public Long time;

    /**
     * This returns the message's own id column.
     */
    @Override
    public Long getID() {
        return id;
    }
}
