package com.garmeren.android.events;

/**
 * A room was created under a channel; that channel's list reloads.
 */
public class NewRoomEvent {
    /**
     * The channel the room was made under, e.g. ROOMS_CHANNEL from AddContactFragment.
     */
    public Long channelId;

    public NewRoomEvent(Long channelId) {
        this.channelId = channelId;
    }
}
