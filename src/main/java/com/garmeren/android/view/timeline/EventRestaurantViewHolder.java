package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * A place across the list's width (a restaurant or a doctor, channel style 31): its picture,
 * name, description and address; a tap opens it.
 */
public class EventRestaurantViewHolder extends EventTileHolder {
    private final TextView addressView;

    public EventRestaurantViewHolder(View itemView) {
        super(itemView);
        addressView = itemView.findViewById(R.id.address_view);
    }

    @Override
    public void bindData(Event event) {
        super.bindData(event);
        TileHelper.setText(addressView, event.Address);
    }

    @Override
    public void setTileWidth(int width) {
        // Must run before bindData: the base binding reads this height when sizing the cover
        // request.
        super.setTileWidth(width);
        if (iconView != null) {
            // A 16:9 picture across the tile, e.g. a 320 px tile gives 180 px; integer division
            // rounds down.
            iconView.getLayoutParams().height = width * 9 / 16;
        }
    }
}
