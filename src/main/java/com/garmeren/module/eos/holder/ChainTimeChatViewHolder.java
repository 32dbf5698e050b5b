package com.garmeren.module.eos.holder;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * The time line between chat messages: a Chat with no message, whose CreateTime (seconds) is
 * shown as a date and time.
 */
public class ChainTimeChatViewHolder extends BaseViewHolder<Chat> {
    private final TextView timeView;

    public ChainTimeChatViewHolder(View itemView) {
        super(itemView);
        timeView = (TextView) itemView.findViewById(R.id.time_view);
    }

    @Override
    public void bindData(Chat data) {
        // CreateTime is in seconds, and formatTime gets milliseconds. 60 becomes 60000. HH is the
        // 24-hour clock.
        timeView.setText(DateUtil.formatTime(data.CreateTime * 1000, "yyyy-MM-dd HH:mm"));
    }

    @Override
    public void setTileWidth(int width) {
    }
}
