package com.garmeren.android.events;

import com.garmeren.android.model.Like;

/**
 * A room's settings were saved.
 */
public class UpdateRoomEvent {
    /**
     * Rooms are held as Like objects; this is the saved room.
     */
    public Like room;

    public UpdateRoomEvent(Like room) {
        this.room = room;
    }
}
