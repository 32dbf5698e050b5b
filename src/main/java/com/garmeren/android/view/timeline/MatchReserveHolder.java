package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A match to come (channel style 33): its picture, title and the time it starts; a tap opens the
 * match, where a seat can be bought.
 */
public class MatchReserveHolder extends BaseViewHolder<Chat> {
    protected Chat chat;
    protected final ImageView imageView;
    protected final TextView titleView;
    protected final TextView timeView;
    protected int width;

    public MatchReserveHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_view);
        titleView = itemView.findViewById(R.id.title_view);
        timeView = itemView.findViewById(R.id.time_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens whichever match was bound last, since the holder is reused.
                forChat(chat);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        TileHelper.setText(titleView, chat.getTitle());
        // A 16:9 cover from the tile width, e.g. 640 gives 360. The width must be set before
        // binding; at 0 loadCover loads unresized.
        TileHelper.loadCover(imageView, chat.FileUrl, width, width * 9 / 16);
        TileHelper.setText(timeView, timeText(chat));
    }

    /**
     * The replay tile overrides this to show a duration instead of a start time.
     */
    protected String timeText(Chat chat) {
        // A missing or non-positive TakenTime falls back to the creation time.
        long start = chat.TakenTime != null && chat.TakenTime > 0 ? chat.TakenTime : chat.CreateTime;
        return DateUtil.formatTime(start, "yyyy-MM-dd HH:mm");
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
