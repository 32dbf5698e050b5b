package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.model.Like;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A chat room in a row of rooms (style 46, or a timeline channel of menu style 4): its face, name
 * and how many are in it; a tap opens the room.
 */
public class RoomHorizotalHolder extends BaseViewHolder<Like> {
    private Like room;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView viewerView;

    public RoomHorizotalHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_view);
        nameView = itemView.findViewById(R.id.name_view);
        viewerView = itemView.findViewById(R.id.viewer_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside a channel the room opens under that channel's id; otherwise under the
                // room's own FollowingID.
                Long followingId = channel == null ? room.FollowingID : channel.ID;
                RoomActivity.goActivity(mActivity, followingId, room.ID);
            }
        });
    }

    @Override
    public void bindData(Like room) {
        this.room = room;
        TileHelper.setText(nameView, room.Title);
        TileHelper.setText(viewerView, String.valueOf(room.VoteNumber));
        // The face is drawn from the room's id and title initials; a null id leaves the icon as it
        // was.
        TileHelper.loadFace(iconView, room.ID, room.Title, null);
    }

    /**
     * A fixed-size tile: the width is ignored.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
