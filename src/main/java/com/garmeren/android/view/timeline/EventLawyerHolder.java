package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * A lawyer's channel (channel style 12): face, name, practice and where they practise; a tap
 * opens the channel.
 */
public class EventLawyerHolder extends EventTileHolder {
    private final TextView addressView;

    /**
     * The style argument is not read; every lawyer tile binds the same way.
     */
    public EventLawyerHolder(View itemView, int style) {
        super(itemView);
        // The layout may have no address view; TileHelper.setText then skips it, so this field may
        // be null.
        addressView = itemView.findViewById(R.id.address_view);
    }

    @Override
    public void bindData(Event event) {
        super.bindData(event);
        // A null address shows as empty text, so a recycled tile doesn't keep the last channel's
        // address.
        TileHelper.setText(addressView, event.Address);
    }
}
