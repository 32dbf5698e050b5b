/*
 * Shows a room, modelled as a Like, as a square tile with its title, description and viewer count.
 * Tapping the tile posts a SetListDataEvent on the app event bus, pairing the holder's inherited
 * channel ID with the bound room. switchSelectStyle recolours the tile's rounded border from the
 * room's state, and bindData calls it on every bind so a recycled tile never keeps the previous
 * room's border.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;

public class RoomSquareHolder extends BaseViewHolder<Like> {
    private int width;
    public TextView nameView;
    /**
     * Set by bindData and read by the click listener and switchSelectStyle, so both need a bind to
     * have happened first.
     */
    public Like room;
    public TextView viewerView;
    public TextView descView;

    public RoomSquareHolder(View itemView) {
        super(itemView);
        this.nameView = (TextView) itemView.findViewById(R.id.name_view);
        this.viewerView = (TextView) itemView.findViewById(R.id.viewer_view);
        this.descView = (TextView) itemView.findViewById(R.id.desc_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new SetListDataEvent(channel.ID, room));
            }
        });
    }

    @Override
    public void bindData(Like data) {
        room = data;
        nameView.setText(room.Title);
        descView.setText(room.getExtraInfo("description"));
        // The vote count is shown as the viewer count, so a VoteNumber of 12 reads "12 viewing".
        viewerView.setText(room.VoteNumber + " viewing");
        switchSelectStyle();
    }

    @Override
    public void setTileWidth(int tileWidth) {

    }

    @Override
    public void switchSelectStyle() {
        // The item layout's root view must be a RoundLayout, or this cast throws a
        // ClassCastException.
        RoundLayout layout = (RoundLayout)itemView;
        if (room.state == Entry.STATE_SPECIAL) {
            // Special rooms get a border colour derived from the room ID, so one room keeps the
            // same colour each time it is bound.
            layout.setRoundBorderColor(Util.getBackgroundColor(room.ID));
        } else {
            layout.setRoundBorderColor(mActivity.getResources().getColor(R.color.backLight));
        }
    }

    /**
     * These empty overrides leave double and single clicks with no effect here; taps are handled
     * by the item view's own click listener.
     */
    @Override
    public void onDoubleClicked() {

    }

    @Override
    public void onSingleClicked() {

    }
}
