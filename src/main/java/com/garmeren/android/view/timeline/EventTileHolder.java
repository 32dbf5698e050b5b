package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * What the channel tiles share: the channel's picture (its cover, or its owner's face for a
 * profile), its name and description; a tap opens the channel.
 */
abstract class EventTileHolder extends BaseViewHolder<Event> {
    /**
     * The item the click listener opens; null until the first bindData.
     */
    protected Event event;
    protected final ImageView iconView;
    protected final TextView nameView;
    protected final TextView descriptionView;
    protected int width;

    EventTileHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_view);
        nameView = itemView.findViewById(R.id.name_view);
        descriptionView = itemView.findViewById(R.id.description_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens whatever was bound last, since the holder is reused for other items.
                ActivityHelper.goEvent(mActivity, event);
            }
        });
    }

    @Override
    public void bindData(Event event) {
        this.event = event;
        TileHelper.setText(nameView, event.getTitle());
        TileHelper.setText(descriptionView, event.Description);
        if (iconView != null) {
            if (!TextUtils.isEmpty(event.CoverUrl)) {
                // Sizes the request from the view's fixed layout width, else the tile width. With
                // no fixed height it is square, e.g. no sizes and a 300 px tile give 300×300; both
                // 0 loads unresized.
                int size = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : width;
                int height = iconView.getLayoutParams().height > 0 ? iconView.getLayoutParams().height : size;
                TileHelper.loadCover(iconView, event.CoverUrl, size, height);
            } else {
                // Without a cover the owner's face stands in.
                TileHelper.loadFace(iconView, event.AccountID, event.FirstName, event.LastName);
            }
        }
    }

    @Override
    public void setTileWidth(int width) {
        // Only stored here; bindData reads it, so it must be set before binding for the cover to
        // be resized.
        this.width = width;
    }
}
