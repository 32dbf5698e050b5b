package com.garmeren.module.zorro.holder;

import android.view.View;

import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * A quiz of a quiz-bank channel ("qb_source") in a list: the same vote card as in the card pager,
 * driven by a VotePhotoHolder over this tile's view.
 */
public class ChatQuizHolder extends BaseViewHolder<Chat> {
    private final VotePhotoHolder card;

    public ChatQuizHolder(View itemView) {
        super(itemView);
        card = new VotePhotoHolder(itemView);
    }

    @Override
    public void bindData(Chat chat) {
        // Set before bindData, so the card has the activity while it binds.
        card.setActivity(mActivity);
        card.bindData(chat);
    }

    /**
     * Does nothing; the tile's width is not passed on to the card.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
