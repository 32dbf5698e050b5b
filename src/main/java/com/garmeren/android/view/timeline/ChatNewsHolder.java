package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A chat of a news channel (style 33 with "showBig"): headline, source and age, and its picture
 * (at the side, or across the tile in the big layout); a tap opens it.
 */
public class ChatNewsHolder extends BaseViewHolder<Chat> {
    private Chat chat;
    private final TextView titleView;
    private final TextView nameView;
    private final TextView timeView;
    private final ImageView imageView;
    private int width;

    public ChatNewsHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
        nameView = itemView.findViewById(R.id.name_view);
        timeView = itemView.findViewById(R.id.time_view);
        imageView = itemView.findViewById(R.id.image_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forChat(chat);
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // A chat with no title shows its message as the headline.
        TileHelper.setText(titleView, !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message);
        TileHelper.setText(nameView, chat.getAccountName());
        TileHelper.setText(timeView, DateUtil.getDateTimeAgo(timeView.getContext(), chat.CreateTime));
        // Rows are recycled, so visibility is set both ways: the picture is hidden here and shown
        // again on the next bind that has one.
        if (TextUtils.isEmpty(chat.FileUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // A fixed layout width wins; 0, or the negative match or wrap values, fall back to the
            // tile width. Height follows the same rule, else 16:9 of the width, so 320 wide gives
            // 180 high.
            int w = imageView.getLayoutParams().width > 0 ? imageView.getLayoutParams().width : width;
            int h = imageView.getLayoutParams().height > 0 ? imageView.getLayoutParams().height : w * 9 / 16;
            TileHelper.loadCover(imageView, chat.FileUrl, w, h);
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
