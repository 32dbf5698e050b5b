package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;

/**
 * A video room (chat type 26): its title, its host and when it opened; a tap joins the room
 * named in the chat's "trID".
 */
public class ChatTwilioHolder extends BaseViewHolder<Chat> {
    private Chat chat;
    private final TextView titleView;
    private final TextView nameView;
    private final TextView timeView;
    private final ImageView faceView;
    private final ImageView imageView;
    private int width;

    public ChatTwilioHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title_view);
        nameView = itemView.findViewById(R.id.name_view);
        timeView = itemView.findViewById(R.id.time_view);
        faceView = itemView.findViewById(R.id.icon_view);
        imageView = itemView.findViewById(R.id.image_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room name comes from the chat's "trID" extra info; a chat without one opens
                // like any other chat.
                if (!TextUtils.isEmpty(chat.getExtraInfo("trID"))) {
                    TwilioRoomActivity.go(mActivity, chat, chat.getExtraInfo("trID"));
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
        TileHelper.setText(nameView, chat.getAccountName());
        TileHelper.setText(timeView, DateUtil.getDateTimeAgo(timeView.getContext(), chat.CreateTime));
        TileHelper.loadFace(faceView, chat.AccountID, chat.m_FirstName, chat.m_LastName);
        // The cover is 16:9 of the tile width, so 640 wide asks for 360 high. The width is 0 until
        // setTileWidth runs.
        TileHelper.loadCover(imageView, chat.FileUrl, width, width * 9 / 16);
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
    }
}
