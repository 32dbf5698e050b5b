package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * The square channel tile of the special (SAT) channel menus (style 46): the plain square tile
 * with the channel's cover picture.
 */
public class ChannelSATSquareHolder extends ChannelSquareHolder {
    private final ImageView iconView;
    private int width;

    public ChannelSATSquareHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_view);
    }

    @Override
    public void bindData(Event event) {
        // The base holder fills the text and the border first.
        super.bindData(event);
        // The icon is optional in the layout; without it only the base square tile shows.
        if (iconView != null) {
            if (!TextUtils.isEmpty(event.CoverUrl)) {
                // Requested as a square of the width from setTileWidth; that width stays 0 until
                // setTileWidth is called.
                TileHelper.loadCover(iconView, event.CoverUrl, width, width);
            } else {
                // With no cover, the face made from the channel's account and name is shown
                // instead.
                TileHelper.loadFace(iconView, event.AccountID, event.DeviceName, null);
            }
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
