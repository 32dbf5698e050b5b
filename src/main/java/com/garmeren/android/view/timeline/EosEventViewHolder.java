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
 * An on-chain channel (transferinfo "onChain", Radius 101) in a row of channels: its picture and
 * name; a tap opens it, and the channel screen reads it from the chain.
 */
public class EosEventViewHolder extends BaseViewHolder<Event> {
    private Event event;
    private final ImageView iconView;
    private final TextView nameView;
    private int width;

    public EosEventViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon);
        nameView = itemView.findViewById(R.id.text);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goEvent(mActivity, event);
            }
        });
    }

    @Override
    public void bindData(Event event) {
        this.event = event;
        TileHelper.setText(nameView, event.getTitle());
        // A fixed icon width in the layout wins. Otherwise (0, or negative for match or wrap) the
        // tile width is used, and the picture is requested as a square.
        int size = iconView.getLayoutParams().width > 0 ? iconView.getLayoutParams().width : width;
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            TileHelper.loadCover(iconView, event.CoverUrl, size, size);
        } else {
            // With no cover, the face made from the channel's account and name is shown instead.
            TileHelper.loadFace(iconView, event.AccountID, event.DeviceName, null);
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
