package com.garmeren.module.cupid.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One story of a cupid profile's strip; a tap plays the profile's stories from this one on.
 */
public class ItemStoryViewHolder extends BaseViewHolder<Chat> {
    /**
     * This is the strip's list, held as given and read only at tap time. A tap therefore plays the
     * list as it stands then.
     */
    private final List<Chat> stories;
    private final ImageView coverView;
    private final TextView titleView;
    private Chat chat;

    public ItemStoryViewHolder(View itemView, List<Chat> stories) {
        super(itemView);
        this.stories = stories;
        coverView = (ImageView) itemView.findViewById(R.id.story_cover);
        titleView = (TextView) itemView.findViewById(R.id.story_title);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        this.chat = data;
        titleView.setText(data.Title);
        if (!TextUtils.isEmpty(data.FileUrl)) {
            Picasso.with(coverView.getContext()).load(TransferMgr.signUrl(data.FileUrl)).into(coverView);
        } else {
            coverView.setImageResource(R.mipmap.ic_launcher);
        }
    }

    /**
     * This plays the cupid stories from the tapped one to the end of the list, in list order. For
     * stories A, B, C where B is not TYPE_CUPID_STORY, tapping A plays A and C, and tapping C
     * plays only C.
     */
    private void play() {
        List<Long> ids = new ArrayList<>();
        boolean from = false;
        for (Chat story : stories) {
            // "from" stays true once the tapped story is reached. If its ID is not in the list,
            // goPlay gets an empty array.
            from |= story.ID.equals(chat.ID);
            if (from && story.Type == Chat.TYPE_CUPID_STORY) {
                ids.add(story.ID);
            }
        }
        // goPlay takes a primitive long[], so the boxed IDs are copied out one by one.
        long[] playIds = new long[ids.size()];
        for (int i = 0; i < playIds.length; i++) {
            playIds[i] = ids.get(i);
        }
        AutoPlayActivity.goPlay(mActivity, playIds);
    }

    @Override
    public void setTileWidth(int width) {
    }
}
