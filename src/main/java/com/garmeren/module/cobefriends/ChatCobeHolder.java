/*
 * Binds one Chat to a card tile with an image, a title line and an info line. Type 81 chats, or
 * ones whose channel's sourceType is "81", get a zodiac bitmap composed from their gene strings
 * and a card color picked from the gene. Other chats load FileUrl through Picasso into a cropped
 * image, or show plain white when there is none. Clicks either return the chat as a selection and
 * close the activity, or are handed to setOnMultiClick.
 */
package com.garmeren.module.cobefriends;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatCobeHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    public ImageView themeView;
    public TextView genView;
    public TextView infoView;
    private int width;
    private Long fishId = 0L;

    public ChatCobeHolder(View itemView) {
        super(itemView);
        genView = itemView.findViewById(R.id.gen_text_view);
        infoView = itemView.findViewById(R.id.info_view);
        themeView = itemView.findViewById(R.id.zodiac_image_view);
    }

    public void setActivite(boolean active) {
    }

    @Override
    public void bindData(Chat data) {
        bindData(data, true);
    }

    /**
     * enabled matters only in the zodiac branch, where false dims the card to 40% opacity. Alpha
     * is reset to 1 first so a reused holder does not keep an earlier dimming.
     */
    public void bindData(Chat data, boolean enabled) {
        this.chat = data;
        this.itemView.setAlpha(1f);
        if (this.chat.Type == 81 || "81".equals(channel.getTransferInfo("sourceType"))) {
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, this.chat.SubType, this.chat.Radius == 0d, this.chat.getExtraInfo("gene"), this.chat.getExtraInfo("xgene"), false);
            themeView.setImageBitmap(bitmap);
            // A marker character follows the title when the chat is under seven days old, with
            // CreateTime compared against System.currentTimeMillis.
            genView.setText(this.chat.Title + (System.currentTimeMillis() - this.chat.CreateTime < Constant.TIME_ONE_DAY * 7 ? "\uD83C\uDF80" : ""));
            // Type 11 chats show their ReferenceID after the title; others show their own ID.
            if (chat.Type == 11) {
                genView.append(" " + chat.ReferenceID);
            } else {
                genView.append(" " + chat.ID);
            }


            // the fourth gene character, read as hex, picks the card background
            String charIndex = "" + this.chat.getExtraInfo("gene").charAt(3);
            CardView parent = (CardView) this.itemView;
            // For example, gene "abcdef" gives 'd', which parses as 13 and is passed with SubType.
            // A gene shorter than four characters, or a non-hex fourth character, throws here.
            parent.setCardBackgroundColor(ImageUtil.getZodiacBgColor(chat.SubType, Integer.valueOf(charIndex, 16)));
            if (!enabled) {
                this.itemView.setAlpha(0.4f);
            }

        } else {
            if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
                // The image is requested at the size from Util.resize(300, 300) and center-cropped
                // to fill the view. The scale animation runs only after a successful load.
                int[] wh = Util.resize(300, 300);
                Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(this.chat.FileUrl)).resize(wh[0], wh[1]).centerCrop().into(themeView, new com.squareup.picasso.Callback() {

                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(themeView).start();
                    }

                    @Override
                    public void onError() {
                    }
                });
            } else {
                themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
            }
        }

        infoView.setText(this.chat.Title);
        // The info line is the title, a tab, "#" and the ID, e.g. title Leo and ID 42 give
        // "Leo\t#42".
        infoView.append("\t#" + this.chat.ID);
        genView.setText(mActivity.getString(R.string.the_star_point) + " " + this.chat.Points);


        // In select mode a click posts the chat as a SelectItemEvent and finishes the hosting
        // activity, so the selection returns to the screen that asked for it.
        if (isSelectFunction()) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(this.itemView);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }

    @Override
    public void setTileWidth(int tileWidth) {
        // The image height is 8/5 of the tile width less 50dp, using integer math: a 500px tile
        // where 50dp is 150px gives width 350 and height 560.
        this.width = tileWidth - Util.dip2px(mActivity, 50);
        ViewGroup.LayoutParams layoutParams = themeView.getLayoutParams();
        layoutParams.height = this.width * 8 / 5;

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
