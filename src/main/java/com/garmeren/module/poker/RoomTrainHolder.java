package com.garmeren.module.poker;

import android.view.View;

/**
 * A poker room tile that trains on the room's blinds against the app's own player.
 */
public class RoomTrainHolder extends BaseRoomHolder {

    public RoomTrainHolder(View itemView) {
        super(itemView);
    }

    /**
     * Train mode, the room's blinds against the app's own player.
     */
    @Override
    String mode() {
        return CreatePokerGameFragment.MODE_TRAIN;
    }
}
