/*
 * Binds a Chat to a square-thumbnail row. setTileWidth makes the cover, mask and row height a
 * third of the tile width, and bindData loads the signed file URL into the cover, fills in name,
 * relative time and title, and sets up the clicks. In selection mode a tap posts the chat and
 * finishes the activity; otherwise setOnMultiClick takes the tap, and the overrides at the end
 * pass the chat to forChat on a single click and call forChatList on a double click.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class NewsFileHolder extends BaseViewHolder<Chat> {

    private static final String TAG = "ChatPeriscopeHolder";
    public TextView timeView;
    public TextView nameView;
    public Chat chat;
    public Event event;
    public ImageView coverView;
    public TextView titleView;
    public View maskView;
    public ImageView moreView;
    /**
     * Zero until setTileWidth runs; bindData then uses the cover's layout params as the resize
     * size.
     */
    private int tileWidth;

    public NewsFileHolder(View v) {
        super(v);
        maskView = v.findViewById(R.id.mask_view);
        nameView = (TextView) v.findViewById(R.id.user_name_view);
        timeView = (TextView) v.findViewById(R.id.time_view);
        coverView = (ImageView) v.findViewById(R.id.cover_image_view);
        titleView = (TextView) v.findViewById(R.id.title_view);
        moreView = (ImageView) v.findViewById(R.id.more_view);
    }

    @Override
    public void bindData(final Chat data) {
        chat = data;

        Util.getShortName(chat.m_FirstName, chat.m_LastName);

        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(chat.FileUrl);
            // When tileWidth is set, both dimensions passed to Util.resize are tileWidth, a square
            // request such as 300 by 300; otherwise the cover's own layout width and height are
            // used.
            int[] resize = Util.resize(tileWidth > 0 ? tileWidth : coverView.getLayoutParams().width, tileWidth > 0 ? tileWidth : coverView.getLayoutParams().height);
            Picasso.with(coverView.getContext())
                    .load(url).resize(resize[0], resize[1]).centerCrop()
                    .into(coverView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            new ImageScaleAnimation(coverView).start();
                        }

                        @Override
                        public void onError() {
                            coverView.setImageResource(R.mipmap.shadow);
                        }
                    });
        } else {
            coverView.setImageResource(R.mipmap.shadow);
        }

        nameView.setText(chat.getAccountName());
        // The relative time is followed by the localized "ago" string and wrapped in parentheses.
        timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
        titleView.setText(chat.Title);
        // Reset on every bind because holders are reused; the selection branch replaces the
        // multi-click handling rather than adding to it.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else
            setOnMultiClick(itemView);
        if (moreView != null)
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens ItemActivity with the ID of channel, a field from the base holder, and
                    // the bound chat's ID.
                    ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
                }
            });
    }

    @Override
    public void setTileWidth(int width) {
        this.tileWidth = width;

        // Integer division: a 300-pixel tile makes the mask, the cover and the row height 100
        // pixels, and the row width is left unchanged.
        maskView.getLayoutParams().width = tileWidth / 3;
        maskView.getLayoutParams().height = tileWidth / 3;
        coverView.getLayoutParams().width = tileWidth / 3;
        coverView.getLayoutParams().height = tileWidth / 3;
        itemView.getLayoutParams().height = tileWidth / 3;

    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
