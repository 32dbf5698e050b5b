package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A chat as a line of text (channel style 2): its title, its message and how long ago it was
 * posted; a tap opens it.
 */
public class ChatSimpleHolder extends BaseViewHolder<Chat> {
    protected Chat chat;
    protected final TextView titleView;
    protected final TextView descView;
    protected final TextView timeView;

    public ChatSimpleHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
        descView = itemView.findViewById(R.id.desc_view);
        timeView = itemView.findViewById(R.id.time_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode the tap posts the chat on the bus for the screen that asked for
                // it, then finishes this activity instead of opening the chat.
                if (isSelectFunction()) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                } else {
                    forChat(chat);
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        TileHelper.setText(titleView, chat.getTitle());
        TileHelper.setText(descView, chat.Message);
        // The age is worked out at bind time and is not refreshed while the row stays on screen.
        TileHelper.setText(timeView, DateUtil.getDateTimeAgo(timeView.getContext(), chat.CreateTime));
    }

    @Override
    public void setTileWidth(int width) {
    }
}
