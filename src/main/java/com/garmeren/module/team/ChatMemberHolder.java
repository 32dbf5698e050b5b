package com.garmeren.module.team;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A post in one of a team's channels: the poster's face and name, the post's title or message and
 * its time; a tap opens the post.
 */
public class ChatMemberHolder extends BaseViewHolder<Chat> {
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView messageView;
    private final TextView timeView;
    private final View unreadTag;
    private final View alertView;
    /**
     * Set by bindData and read by the tap.
     */
    private Chat chat;

    public ChatMemberHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
        unreadTag = itemView.findViewById(R.id.unread_tag_view);
        alertView = itemView.findViewById(R.id.alert_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forChat(chat);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        // Both are hidden on every bind, so a recycled row never keeps them from an earlier post.
        unreadTag.setVisibility(View.GONE);
        alertView.setVisibility(View.GONE);
        nameView.setText(chat.getAccountName());
        messageView.setText(TextUtils.isEmpty(chat.Title) ? chat.Message : chat.Title);
        timeView.setText(DateUtil.getDateTimeAgo(itemView.getContext(), chat.getTime()));
        // Uses the layout's width as the face size, which is only meaningful when that width is a
        // fixed size. The face is looked up by the absolute AccountID.
        FaceLoader.load(iconView.getContext(), Math.abs(chat.AccountID),
                Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID),
                iconView.getLayoutParams().width, iconView);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
