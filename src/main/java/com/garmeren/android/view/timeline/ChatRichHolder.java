/*
 * Binds one Chat to a larger timeline card: a theme image under a mask, the poster's face and name
 * laid over it, a live or replay badge, a rich-text title, and a row of comment, distance, viewer,
 * share and favorite counts. bindData redoes all view state on every call, and it may rewrite the
 * chat's PageUrl in place before choosing the badge. setTileWidth makes the image and mask square,
 * then places the head icon, name and info row at fixed dp offsets up from the bottom of that
 * square. Click listeners read the chat field at tap time.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ChatRichHolder extends BaseViewHolder<Chat> {
    private final static String TAG = "ChatFullHolder";

    /**
     * Last bound chat. The select, head-icon and single-click handlers read it.
     */
    public Chat chat;
    /**
     * Zero until setTileWidth is called; bindData then falls back to the theme view's layout size.
     */
    private int tileWidth;
    public ImageView headIconView;
    public TextView nameView;
    public View maskView;
    public ImageView themeView;
    public View actionLayout;
    public TextView actionTextView;
    public ImageView actionImageView;
    private View moreInfoLayout;
    public TextView descriptionView;
    public TextView commentView;
    public TextView distanceView;
    public TextView viewerView;
    public TextView shareView;
    public TextView favView;
    public ImageView commentIcon;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public ImageView shareIcon;
    public ImageView favIcon;
    public ChatRichHolder(View v) {
        super(v);
        actionLayout = v.findViewById(R.id.action_layout);
        moreInfoLayout = v.findViewById(R.id.more_info_container);
        headIconView = (ImageView) v.findViewById(R.id.head_icon_view);
        nameView = (TextView) v.findViewById(R.id.user_name_view);
        maskView = v.findViewById(R.id.mask_view);
        actionTextView = (TextView) v.findViewById(R.id.action_text_view);
        actionImageView = (ImageView)v.findViewById(R.id.action_image_view);
        themeView = (ImageView) v.findViewById(R.id.theme_image_view);
        descriptionView = (TextView) v.findViewById(R.id.description_view);
        // Lets clickable spans in the description receive taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView = (TextView) v.findViewById(R.id.chat_count_view);
        distanceView = (TextView) v.findViewById(R.id.location_distance_view);
        viewerView = (TextView) v.findViewById(R.id.viewer_count_view);
        shareView = (TextView) v.findViewById(R.id.share_count_view);
        favView = (TextView) v.findViewById(R.id.fav_count_view);
        commentIcon = (ImageView) v.findViewById(R.id.chat_count_icon);
        distanceIcon = (ImageView) v.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) v.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) v.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) v.findViewById(R.id.fav_count_icon);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // A "-.m3u8" URL is changed to end in "-event.m3u8" once the time since ModifyTime exceeds
        // Constant.FIVE_MINUTES. The change is made on the Chat object the caller passed in.
        if(!TextUtils.isEmpty(this.chat.PageUrl)
                && this.chat.PageUrl.endsWith("-.m3u8")
                && System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES){
            this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8","-event.m3u8");
        }
        String nameStub = Util.getShortName(chat.m_FirstName,chat.m_LastName);
        // Any non-empty FileUrl is signed and loaded, center-cropped to a square of tileWidth when
        // that is set. A null or empty one falls back to a FaceLoader image from the short name
        // and an account-based color.
        if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
            String url = TransferMgr.signUrl(chat.FileUrl);
            int[] size = Util.resize(tileWidth >0 ? tileWidth : themeView.getLayoutParams().width,
                    tileWidth >0 ? tileWidth : themeView.getLayoutParams().height);
            Picasso.with(themeView.getContext()).load(url).resize(size[0], size[1])
                    .centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }
            });
        } else {
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), nameStub,
                    Util.getBackgroundColor(Math.abs(chat.AccountID)),
                    themeView.getLayoutParams().width,
                    themeView);
        }
        // The head icon is optional in the layout, so it is loaded only when present.
        if (headIconView != null)
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), nameStub,
                    Util.getBackgroundColor(Math.abs(chat.AccountID)),
                    headIconView.getLayoutParams().width,
                    headIconView);
        nameView.setText(chat.getAccountName());
        if(!TextUtils.isEmpty(chat.PageUrl)){
            if(actionTextView != null){
                // "-vod.m3u8" and "-event.m3u8" both show the replay label and icon, and any other
                // non-empty PageUrl shows the living ones. Neither case has a click action, and
                // the listener is cleared so a reused view keeps none.
                if(chat.PageUrl.endsWith("-vod.m3u8") || chat.PageUrl.endsWith("-event.m3u8")) {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                    actionTextView.setOnClickListener(null);
                    actionImageView.setImageResource(R.mipmap.replay);
                }else{
                    new File(FileUtil.getDirectory("cache"), this.chat.getId().toString());
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                    actionTextView.setOnClickListener(null);
                    actionImageView.setImageResource(R.mipmap.live);
                }
                actionTextView.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            }
        }else{
            // With no PageUrl, both badge views are hidden.
            if(actionTextView != null){
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }
        // Only the title, not the message, goes into the description, through Util.setRichText.
        Util.setRichText(descriptionView,chat.Title);

        // Each count below shows its text and icon only for a non-null value above zero, so null
        // or 0 hides both; the value is written as plain decimal text.
        if (chat.CommentCount != null && chat.CommentCount > 0) {
            commentView.setText("" + chat.CommentCount);
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }
        // Measures from the stored AppConfiguration lat/lng to the chat's Lat and Log. An invalid
        // location shows the unknown-planet string and hides the icon.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(R.string.unknow_planet);
            distanceIcon.setVisibility(View.GONE);
        }
        if (chat.ViewerCount != null && chat.ViewerCount > 0) {
            viewerView.setText("" + chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (chat.ShareCount != null && chat.ShareCount > 0) {
            shareView.setText("" + chat.ShareCount);
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
        if (chat.VoteNumber != null && chat.VoteNumber > 0) {
            favView.setText("" + chat.VoteNumber);
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }
        // In select mode, a tap posts a SelectItemEvent with the bound chat and finishes
        // mActivity. Otherwise setOnMultiClick handles taps on the row.
        if (isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(ChatRichHolder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        if (headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a profile only when the chat's absolute account id differs from the
                    // current account.
                    if (Math.abs(ChatRichHolder.this.chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(ChatRichHolder.this.chat.AccountID));
                    }
                }
            });
        }
        // Runs last, so "file" extra info hides the whole action block whatever badge was set
        // above.
        if(chat.hasExtraInfo("file")){
            actionLayout.setVisibility(View.GONE);
        }else{
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;
        maskView.getLayoutParams().width = tileWidth;
        maskView.getLayoutParams().height = tileWidth;
        ((RelativeLayout.LayoutParams)headIconView.getLayoutParams()).topMargin =
                tileWidth - Util.dip2px(headIconView.getContext(), 100);
        ((RelativeLayout.LayoutParams)nameView.getLayoutParams()).topMargin =
                tileWidth - Util.dip2px(headIconView.getContext(), 90);
        ((RelativeLayout.LayoutParams)moreInfoLayout.getLayoutParams()).topMargin =
                tileWidth - Util.dip2px(headIconView.getContext(), 30);
    }

    /**
     * A single tap hands the bound chat to the base class's forChat.
     */
    @Override
    public void onSingleClicked() {
        forChat(chat);
    }

    /**
     * A double tap calls forChatList instead.
     */
    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
