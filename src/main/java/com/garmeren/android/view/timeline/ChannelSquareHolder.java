package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;

/**
 * A channel as a square tile of a channel menu (kMenuChannelMenuStyle 4): its name, description
 * and followers. A tap hands the channel, as the category to show, to the screen of the menu's
 * channel; the one shown has its border coloured.
 */
public class ChannelSquareHolder extends BaseViewHolder<Event> {
    protected Event event;
    protected final TextView nameView;
    protected final TextView viewerView;
    protected final TextView descView;

    public ChannelSquareHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name_view);
        viewerView = itemView.findViewById(R.id.viewer_view);
        descView = itemView.findViewById(R.id.desc_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getBus().post(new SetListDataEvent(channel.ID, event));
            }
        });
    }

    @Override
    public void bindData(Event event) {
        this.event = event;
        TileHelper.setText(nameView, event.getTitle());
        TileHelper.setText(descView, event.Description);
        TileHelper.setText(viewerView, String.valueOf(event.TotalFollower));
        switchSelectStyle();
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void switchSelectStyle() {
        if (!(itemView instanceof RoundLayout)) {
            return;
        }
        RoundLayout layout = (RoundLayout) itemView;
        if (event.state == Entry.STATE_SPECIAL) {
            layout.setRoundBorderColor(Util.getBackgroundColor(event.ID));
        } else {
            layout.setRoundBorderColor(itemView.getResources().getColor(R.color.backLight));
        }
    }
}
