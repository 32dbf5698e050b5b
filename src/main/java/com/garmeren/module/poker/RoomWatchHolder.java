package com.garmeren.module.poker;

import android.view.View;

/**
 * A poker room tile that watches the room's game, live or recorded.
 */
public class RoomWatchHolder extends BaseRoomHolder {

    public RoomWatchHolder(View itemView) {
        super(itemView);
    }

    /**
     * Watch mode, the room's game live or recorded.
     */
    @Override
    String mode() {
        return CreatePokerGameFragment.MODE_WATCH;
    }
}
