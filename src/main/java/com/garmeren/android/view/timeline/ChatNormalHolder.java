/*
 * Binds a Chat into a compact message row with the sender's face, a 24-hour relative time, the
 * name, an optional image, title and message, and an action area shown only for chats without the
 * file extra. The constructor installs the image and row click listeners once. Both read the chat
 * field at click time, so they act on the chat from the latest bindData. In selection mode either
 * tap posts a SelectItemEvent and finishes the activity. Otherwise the image opens a full image
 * screen and the row opens the item screen. setTileWidth does nothing here.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ChatNormalHolder extends BaseViewHolder<Chat> {
    /**
     * Set by bindData; the listeners installed in the constructor read this field and not a
     * captured value.
     */
    public Chat chat;

    public View actionLayout;
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public TextView titleView;
    public TextView messageView;
    public ImageView imageView;

    public ChatNormalHolder(View view) {
        super(view);
        actionLayout=view.findViewById(R.id.action_layout);
        senderHeadView=itemView.findViewById(R.id.sender_head_view);
        senderNameView=itemView.findViewById(R.id.sender_name_view);
        sendTimeView=itemView.findViewById(R.id.send_time_view);
        titleView=itemView.findViewById(R.id.text_title_view);
        messageView=itemView.findViewById(R.id.text_content_view);
        imageView=itemView.findViewById(R.id.image_content_view);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectFunction()){
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }else{
                    // signUrl is applied to the stored FileUrl, and the image screen opens only
                    // when the signed result is non-empty.
                    if (!TextUtils.isEmpty(TransferMgr.signUrl(chat.FileUrl))){
                        ContainerActivity.go(imageView.getContext(), ContainerActivity.FRAGMENT_IMAGE, TransferMgr.signUrl(chat.FileUrl));
                    }
                }
            }
        });
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSelectFunction()){
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }else {
                    ActivityHelper.goItem(mActivity, channel, chat);
                }
            }
        });
    }

    @Override
    public void bindData(Chat chat) {
        this.chat=chat;
        final String shortName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
        FaceLoader.load(senderHeadView.getContext(),Math.abs(this.chat.AccountID),shortName
                , Util.getBackgroundColor(Math.abs(this.chat.AccountID)),senderHeadView.getLayoutParams().width,senderHeadView);
        // Uses CreateTime in the 24-hour format, where the full card uses ModifyTime.
        sendTimeView.setText(DateUtil.getDateTimeAgo24(sendTimeView.getContext(), this.chat.CreateTime));
        senderNameView.setText(this.chat.getAccountName());
        if (!TextUtils.isEmpty(this.chat.FileUrl)){
            imageView.setVisibility(View.VISIBLE);
            // The view first gets the tile size so the error drawable has a box; the callback
            // below changes the size once the load ends.
            imageView.getLayoutParams().width=imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
            imageView.getLayoutParams().height=imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
            RequestCreator creator=Picasso.with(imageView.getContext()).load(TransferMgr.signUrl(this.chat.FileUrl));
            String url=this.chat.FileUrl;
            creator.error(R.mipmap.photolib_white);
            // The target size is parsed from the unsigned URL with the tile width passed in, then
            // adjusted by Util.resize; onlyScaleDown leaves images smaller than that target at
            // their own size.
            int[] imgSize=Util.parseImageUrlSize(url,imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width));
            int[] sizeArr=Util.resize(imgSize[0],imgSize[1]);
            creator.resize(sizeArr[0],sizeArr[1]);
            creator.onlyScaleDown();
            creator.into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // WRAP_CONTENT means that on success the view sizes itself to the loaded
                    // bitmap. On error it returns to the tile size around the error drawable.
                    imageView.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
                    imageView.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                @Override
                public void onError() {
                    imageView.getLayoutParams().width=imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                    imageView.getLayoutParams().height=imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
                }
            });
        }else{
            // With no file the image is hidden, so a recycled row drops an earlier picture.
            imageView.setVisibility(View.GONE);
        }
        // A null or empty title or message hides its view, so each bind resets what a recycled row
        // showed.
        if (!TextUtils.isEmpty(this.chat.Title)){
            titleView.setText(this.chat.Title);
            titleView.setVisibility(View.VISIBLE);
        }else{
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(this.chat.Message)){
            messageView.setText(this.chat.Message);
            messageView.setVisibility(View.VISIBLE);
        }else{
            messageView.setVisibility(View.GONE);
        }

        // actionLayout is hidden for file chats and shown otherwise, so a recycled row is reset on
        // each bind.
        if (this.chat.hasExtraInfo("file")){
            actionLayout.setVisibility(View.GONE);
        }else{
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int width) {

    }
}
