/*
 * Shows one zodiac chat item as a tile: a composed zodiac bitmap or a picture loaded from a URL, a
 * title with an ID and a recent-item marker, a generation and points line, and a single or breed
 * icon. bindData decides what the tile shows and which click behaviour it gets. A single click
 * buys a gift in shop mode and opens the chat otherwise, then asks any open pop-up window to
 * close. A double click opens the chat list. The mode and fishId are fixed at construction, and
 * the bound chat is kept for the click handlers.
 */
package com.garmeren.module.zodiac;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.BuyGiftHelper;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.linglongcat.events.PopWindowDismissEvent;
import com.garmeren.module.zodiac.utils.ZodiacUtils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class ChatZodiacVerticalHolder extends BaseViewHolder<Chat> {
    public Chat chat;
    private int width;
    public TextView titleView;
    public TextView infoView;
    public ImageView themeView;
    public ImageView actionView;
    /**
     * Set once in the constructor; when true, a single click buys a gift using fishId instead of
     * opening the chat.
     */
    private boolean isShop = false;
    private Long fishId = 0L;
    private View mContentView;

    public ChatZodiacVerticalHolder(final View itemView, boolean isShop, Long fishId) {
        super(itemView);
        EventBus.getBus().register(this);
        this.mContentView = itemView;
        this.isShop = isShop;
        this.fishId = fishId;
        titleView = itemView.findViewById(R.id.title_view);
        infoView = itemView.findViewById(R.id.info_view);
        themeView = itemView.findViewById(R.id.icon_view);
        actionView = itemView.findViewById(R.id.action_view);
    }

    public void setActivite(boolean isActive) {

    }

    @Override
    public void bindData(Chat chat) {
        bindData(chat, true);
    }

    /**
     * Every visual property set here is also reset here (alpha back to 1, image, text, listener),
     * because a recycled tile would otherwise keep values from the previous chat. enabled only
     * lowers the alpha, and only on the zodiac branch.
     */
    public void bindData(final Chat chat, boolean enabled) {
        this.chat = chat;
        itemView.setAlpha(1f);
        // Zodiac tiles are drawn locally from the gene strings; any other chat falls through to
        // loading FileUrl. A Radius of 0 is passed to the compose call as its boolean flag.
        if ((this.chat.Type == 81) || ("81".equals(channel.getTransferInfo("sourceType")))) {
            Bitmap bitmap = ImageUtil.composeZodiac(mActivity, this.chat.SubType, this.chat.Radius == 0, this.chat.getExtraInfo("gene"), this.chat.getExtraInfo("xgene"),false);
            themeView.setImageBitmap(bitmap);
            // The bow is appended when the chat was created less than seven days ago. The
            // non-zodiac branch measures from TakenTime instead.
            titleView.setText(this.chat.Title + ((System.currentTimeMillis() - this.chat.CreateTime) < Constant.TIME_ONE_DAY * 7 ? "🎀" : ""));

            // Type 11 can only reach this branch through the sourceType test, since Type 81 fails
            // the check. Such tiles show ReferenceID rather than ID.
            if (this.chat.Type == 11) {
                titleView.append(" " + this.chat.ReferenceID);
            } else {
                titleView.append(" " + this.chat.ID);
            }

            // The fourth gene character is read as one hex digit to pick the background colour.
            // For example, a gene "000c000000" gives 'c', which is 12. The gene needs at least
            // four characters and a hex digit there, or charAt or Integer.valueOf throws.
            String gene = this.chat.getExtraInfo("gene");
            String geneSize2 = gene.charAt(3) + "";
            CardView cardView = (CardView) itemView;
            cardView.setCardBackgroundColor(ImageUtil.getZodiacBgColor(this.chat.SubType,
                    Integer.valueOf(geneSize2, 16)));
            if(!enabled){
                itemView.setAlpha(0.4f);
            }
        } else {
            // Remote images are resized and centre-cropped, and the scale animation runs only once
            // loading succeeds. An empty or null FileUrl gets a plain white drawable instead, so a
            // recycled tile never keeps an old picture.
            if ((this.chat.FileUrl != null) && (this.chat.FileUrl.length() > 0)) {
                final int[] size = Util.resize(300, 300);
                Picasso.with(themeView.getContext())
                        .load(TransferMgr.signUrl(this.chat.FileUrl))
                        .resize(size[0], size[1])
                        .centerCrop()
                        .into(themeView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                ImageScaleAnimation ia = new ImageScaleAnimation(themeView);
                                ia.start();
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                themeView.setImageDrawable(new ColorDrawable(0xffffffff));
            }
            titleView.setText(this.chat.Title);
            if ((System.currentTimeMillis() - this.chat.TakenTime) < Constant.TIME_ONE_DAY * 7) {
                titleView.append("🎀");
            }
            titleView.append(" " + this.chat.ID);
        }

        // DecimalFormat("0") prints Radius with no decimals, so a Radius of 3.0 shows as "3". The
        // points follow the tag emoji.
        infoView.setText(mActivity.getResources().getString(R.string.generation) + " " + new DecimalFormat("0").format(this.chat.Radius) + " 🏷" + this.chat.Points);

        if (ZodiacUtils.isSingle(this.chat)) {
            actionView.setImageResource(R.mipmap.zodic_single);
        } else {
            actionView.setImageResource(R.mipmap.zodic_bread);
        }


        // In select mode a tap hands the chat back through a SelectItemEvent and closes the
        // activity. Otherwise clicks go through setOnMultiClick.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
    }

    public void setOnClickListener(View.OnClickListener l) {
        itemView.setOnClickListener(l);
    }

    /**
     * The width is stored, but only home style 302 also forces the theme image height to match it,
     * making the picture square.
     */
    @Override
    public void setTileWidth(int width) {
        this.width = width;

        if (AppConfiguration.get().homeStyle == 302) {
            themeView.getLayoutParams().height = width;
        }
    }

    @Override
    public void onSingleClicked() {
        // In both modes a PopWindowDismissEvent is posted after the action.
        if (isShop) {
            new BuyGiftHelper(mActivity, fishId, chat).config();
        } else {
            forChat(chat);
        }
        EventBus.getBus().post(new PopWindowDismissEvent());
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
