package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;

/**
 * A match that was played (channel style 34): its picture, title and how long the replay runs; a
 * tap opens it to watch.
 */
public class MatchReplayHolder extends MatchReserveHolder {

    public MatchReplayHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the replay's length when PhotoID is positive, e.g. 18 gives 180 seconds; otherwise how
     * long ago the match was created.
     */
    @Override
    protected String timeText(Chat chat) {
        // PhotoID counts the replay's length in units of 10 seconds, as the live tiles read it.
        return chat.PhotoID != null && chat.PhotoID > 0 ? DateUtil.getDurationTime(chat.PhotoID * 10)
                : DateUtil.getDateTimeAgo(timeView.getContext(), chat.CreateTime);
    }
}
