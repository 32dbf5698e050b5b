package com.garmeren.module.poker;

import android.view.View;

/**
 * A poker room tile that plays the room's game against its host.
 */
public class RoomPlayerHolder extends BaseRoomHolder {

    public RoomPlayerHolder(View itemView) {
        super(itemView);
    }

    /**
     * Play mode, the room's game against its host.
     */
    @Override
    String mode() {
        return CreatePokerGameFragment.MODE_PLAY;
    }
}
