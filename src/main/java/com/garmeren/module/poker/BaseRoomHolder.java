package com.garmeren.module.poker;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A poker room of a channel's list: its name and blinds; a tap opens the room's table in the
 * holder's mode.
 */
abstract class BaseRoomHolder extends BaseViewHolder<Like> {
    private final TextView titleView;
    private final TextView infoView;
    private Like room;

    BaseRoomHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.poker_room_title);
        infoView = (TextView) itemView.findViewById(R.id.poker_room_info);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // room is null until bindData(), and the base holder's activity may be null.
                if (room != null && mActivity != null) {
                    // The room goes as JSON in the extras (see roomBundle), with request code 44.
                    ContainerActivity.reflectForResult(mActivity, CreatePokerGameFragment.roomBundle(room, mode()), 44);
                }
            }
        });
    }

    /**
     * One of CreatePokerGameFragment.MODE_*.
     */
    abstract String mode();

    @Override
    public void bindData(Like data) {
        this.room = data;
        titleView.setText(data.Title);
        // Shows the small blind and twice it. For example, CashPoints 10 gives "play  10/20".
        infoView.setText(mode() + "  " + data.CashPoints + "/" + data.CashPoints * 2);
    }

    /**
     * Does nothing: the row's own layout sets its width.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
