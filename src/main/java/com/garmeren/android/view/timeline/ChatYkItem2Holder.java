/*
 * Binds one Chat into a large timeline tile. The theme image is loaded with Picasso from a signed
 * file URL, or else drawn by FaceLoader from the poster's account. The tile also shows the
 * poster's face and name, a live or replay badge worked out from PageUrl, the rich-text title, and
 * comment, distance, viewer, share and vote counts that are hidden when they are empty.
 * setTileWidth sizes the image area and places the head icon and name against its height. bindData
 * reads the stored width, so setTileWidth should be called first. Clicks either post a
 * SelectItemEvent in select mode or go through the base class's multi-click handling.
 */
package com.garmeren.android.view.timeline;

import android.annotation.SuppressLint;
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
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatYkItem2Holder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    /**
     * Pixel width from setTileWidth. It stays 0 until that call, and bindData treats 0 as unset,
     * sizing the theme image from its layout params instead.
     */
    private int tileWidth;

    public View maskView;
    public Chat chat;
    public View actionLayout;
    public ImageView themeView;
    public TextView descriptionView;
    public ImageView headIconView;
    public TextView nameView;

    public ImageView favIcon;
    public TextView favView;
    public ImageView shareIcon;
    public TextView shareView;
    public ImageView viewerIcon;
    public TextView viewerView;
    public ImageView distanceIcon;
    public TextView distanceView;
    public ImageView commentIcon;
    public TextView commentView;

    public TextView actionTextView;
    public ImageView actionImageView;
    private View moreView;
    private View moreInfoLayout;

    /**
     * Finds each child view once per inflated row so that bindData only updates them.
     * descriptionView gets LinkMovementMethod so that links in the rich-text title can be tapped.
     */
    public ChatYkItem2Holder(View convertView) {
        super(convertView);

        actionLayout = convertView.findViewById(R.id.action_layout);

        moreView = convertView.findViewById(R.id.more_view);
        moreInfoLayout = convertView.findViewById(R.id.more_info_container);
        headIconView = (ImageView)convertView.findViewById(R.id.head_icon_view);
        nameView = (TextView)convertView.findViewById(R.id.user_name_view);
        maskView = convertView.findViewById(R.id.mask_view);
        actionTextView = (TextView)convertView.findViewById(R.id.action_text_view);
        actionImageView = (ImageView)convertView.findViewById(R.id.action_image_view);
        themeView = (ImageView)convertView.findViewById(R.id.theme_image_view);
        descriptionView = (TextView)convertView.findViewById(R.id.description_view);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        commentView = (TextView) convertView.findViewById(R.id.chat_count_view);
        distanceView = (TextView) convertView.findViewById(R.id.location_distance_view);
        viewerView = (TextView) convertView.findViewById(R.id.viewer_count_view);
        shareView = (TextView) convertView.findViewById(R.id.share_count_view);
        favView = (TextView) convertView.findViewById(R.id.fav_count_view);

        commentIcon = (ImageView) convertView.findViewById(R.id.chat_count_icon);
        distanceIcon = (ImageView) convertView.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) convertView.findViewById(R.id.viewer_count_icon);
        shareIcon = (ImageView) convertView.findViewById(R.id.share_count_icon);
        favIcon = (ImageView) convertView.findViewById(R.id.fav_count_icon);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        // PageUrl is read here before the empty check further down, so bindData needs it non-null.
        // A URL ending in "-.m3u8" whose ModifyTime is more than Constant.FIVE_MINUTES old is
        // rewritten on the Chat object itself, so the change persists for later binds. For
        // example, "x-.m3u8" becomes "x-event.m3u8", and the badge below then shows replay.
        if(this.chat.PageUrl.endsWith("-.m3u8") && System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES) {
            this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        final String nickName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);

        // The theme image comes from FileUrl only when FileUrl is non-empty and contains "sc"
        // followed by the chat ID (ID 42 needs "sc42"). In every other case a generated face is
        // drawn instead.
        if(this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            if(this.chat.FileUrl.contains("sc" + this.chat.ID)) {
                String fileUrl = TransferMgr.signUrl(this.chat.FileUrl);
                // When tileWidth is set, both requested dimensions are tileWidth, so a 720 px tile
                // asks Util.resize for 720×720. Otherwise the view's own layout width and height
                // are used. centerCrop then fills the view with the result.
                int[] size = Util.resize((tileWidth > 0) ? tileWidth : themeView.getLayoutParams().width, (tileWidth > 0) ? tileWidth : themeView.getLayoutParams().height);
                Picasso.with(themeView.getContext())
                        .load(fileUrl)
                        .resize(size[0], size[1])
                        .centerCrop()
                        .into(themeView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                            }
                        });
            } else {
                // Both the face and its background colour are keyed on Math.abs(AccountID), so IDs
                // of -7 and 7 render the same face.
                FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), nickName, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
            }
        } else {
            FaceLoader.load(themeView.getContext(), Math.abs(chat.AccountID), nickName, Util.getBackgroundColor(Math.abs(chat.AccountID)), themeView.getLayoutParams().width, themeView);
        }

        // Null-checked so that a row without a head icon view skips the avatar. The click listener
        // below is guarded the same way.
        if(headIconView != null) {
            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), nickName, Util.getBackgroundColor(Math.abs(chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
        }
        nameView.setText(this.chat.getAccountName());

        if(!TextUtils.isEmpty(this.chat.PageUrl)) {
            if(actionTextView != null) {
                // Replay applies to URLs ending in "-vod.m3u8" or "-event.m3u8", including ones
                // rewritten above. Any other non-empty URL is labelled live.
                if(this.chat.PageUrl.endsWith("-vod.m3u8") || this.chat.PageUrl.endsWith("-event.m3u8")) {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                    actionImageView.setImageResource(R.mipmap.replay);
                    // Clears any listener left on this recycled view by an earlier bind.
                    actionTextView.setOnClickListener(null);
                } else {
                    actionTextView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                    actionImageView.setImageResource(R.mipmap.live);
                    actionTextView.setOnClickListener(null);
                }
                actionTextView.setVisibility(View.VISIBLE);
                actionImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if(actionTextView != null) {
                actionTextView.setVisibility(View.GONE);
                actionImageView.setVisibility(View.GONE);
            }
        }

        Util.setRichText(descriptionView, this.chat.Title);

        // A null or zero count hides both the number and its icon. Each branch sets visibility
        // explicitly so a recycled row never keeps the previous chat's state.
        if(this.chat.CommentCount != null && this.chat.CommentCount > 0) {
            commentView.setText(this.chat.CommentCount + "");
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }

        if(Util.validateLocation(this.chat.Lat, this.chat.Log)) {
            // Distance runs from the locally configured lat/lng to the chat's Lat/Log, and
            // Util.convertDistance turns it into display text.
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, this.chat.Lat, this.chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            // Without a valid location the text stays visible with the unknown-place string and
            // only the icon is hidden.
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.GONE);
        }

        if(this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText(this.chat.ViewerCount + "");
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        if(this.chat.ShareCount != null && this.chat.ShareCount > 0) {
            shareView.setText(this.chat.ShareCount + "");
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }

        if(this.chat.VoteNumber != null && this.chat.VoteNumber > 0) {
            favView.setText(this.chat.VoteNumber + "");
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }

        // In select mode a tap posts the chat and closes mActivity. Otherwise click handling is
        // delegated to setOnMultiClick.
        if(isSelectFunction()) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's field when the click happens, so after a rebind the newly
                    // bound chat is posted.
                    EventBus.getBus().post(new SelectItemEvent(ChatYkItem2Holder.this.chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(itemView);
        }
        if(headIconView != null) {
            headIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the poster's face opens their profile, except when the absolute
                    // account ID equals the signed-in ACCOUNT_ID, in which case nothing happens.
                    if (Math.abs(chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                        ActivityHelper.goProfile(v.getContext(), Math.abs(chat.AccountID));
                    }
                }
            });
        }
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ItemActivity with the base class's channel ID and this chat's ID.
                ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
            }
        });

        // Rows for file items hide the action layout. Other rows show it again, so a recycled row
        // does not stay hidden.
        if(this.chat.hasExtraInfo("file")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTileWidth(int width) {
        // The height is width × 5/12 in integer arithmetic, for example 720 → 300 and 1000 → 416.
        // The mask and more views take the same height so they line up with the theme image.
        tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth * 5 / 12;
        maskView.getLayoutParams().width = tileWidth;
        maskView.getLayoutParams().height = tileWidth * 5 / 12;
        moreView.getLayoutParams().height = tileWidth * 5 / 12;

        // The head icon's top margin is the image height minus 80 dp, and the name's is that
        // height minus 60 dp. At a 300 px height on a density where 1 dp = 2 px, that gives 140
        // and 180 px, placing both over the lower part of the image.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headIconView.getLayoutParams();
        layoutParams.topMargin = tileWidth * 5 / 12 - Util.dip2px(headIconView.getContext(), 80);

        RelativeLayout.LayoutParams nameViewParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
        nameViewParams.topMargin = tileWidth * 5 / 12 - Util.dip2px(headIconView.getContext(), 60);
    }

    @Override
    public void onSingleClicked() {
        // A single click hands the currently bound chat to the base class's forChat; a double
        // click calls forChatList.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
