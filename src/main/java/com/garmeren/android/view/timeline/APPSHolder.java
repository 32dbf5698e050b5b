package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * An app listed in an apps channel (chat type 40): its icon, name and maker; a tap opens the app's
 * page.
 */
public class APPSHolder extends BaseViewHolder<Chat> {
    private Chat chat;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descView;

    public APPSHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_view);
        titleView = itemView.findViewById(R.id.title_view);
        descView = itemView.findViewById(R.id.desc_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap uses the chat from the last bindData, so the row must be bound before it
                // can be tapped.
                ItemActivity.goActivity(v.getContext(), channel.ID, chat.ID);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        TileHelper.setText(titleView, chat.getTitle());
        TileHelper.setText(descView, chat.Message);
        // The icon is requested as a square of the width the layout gives it; the tile width plays
        // no part here.
        int size = iconView.getLayoutParams().width;
        TileHelper.loadCover(iconView, chat.FileUrl, size, size);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
