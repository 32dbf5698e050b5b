package com.garmeren.module.cupid.holder;

import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * The add card at the end of a cupid profile's story strip: on the user's own profile it opens
 * the story maker for the profile's story channel.
 */
public class ItemAddStoryViewHolder extends BaseViewHolder<Chat> {
    private Chat chat;

    public ItemAddStoryViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first bind, or on another account's profile, a tap does nothing.
                if (chat != null && AppConfiguration.get().ACCOUNT_ID.equals(chat.AccountID)) {
                    StoryActivity.go(mActivity, chat.FollowingID);
                }
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        // GONE rather than INVISIBLE, so the card takes no room in the strip on other accounts'
        // profiles.
        itemView.setVisibility(AppConfiguration.get().ACCOUNT_ID.equals(data.AccountID) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
