/*
 * Binds one Chat into a full timeline card: a cover image or generated face, author, relative
 * time, duration and a state badge, rich-text title, counters, distance, price and a shop button.
 * bindData rewrites the views from the chat on each call. When setTileWidth has been given a
 * positive width, the next bindData uses it to size a square cover request. The badge depends on
 * PageUrl's suffix and on whether the absolute AccountID matches the configured account. Its click
 * handlers start recording, run a BroadcastFixer, or do nothing. In selection mode the row and
 * head icon post a SelectItemEvent instead of navigating, and several other handlers return early.
 */
package com.garmeren.android.view.timeline;

import android.os.Build;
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
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.BroadcastFixer;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ChatFullHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatFullHolder";

    public ImageView headIconView;
    public TextView nameView;
    public TextView timeView;
    public TextView durationView;
    public TextView actionView;
    public ImageView themeView;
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
    public ImageView moreView;
    public View privateTagView;
    public View buyBtn;

    private TextView priceAmountView;
    private ImageView priceIconView;

    /**
     * The chat from the latest bindData; handlers that read ChatFullHolder.this.chat see it at
     * click time, including any PageUrl copied in by a fix callback.
     */
    public Chat chat;
    /**
     * Stays zero until setTileWidth is called; while zero, bindData sizes the cover request from
     * themeView's own layout params.
     */
    private int tileWidth;

    public ChatFullHolder(View view) {
        super(view);
        headIconView=view.findViewById(R.id.head_icon_view);
        nameView=view.findViewById(R.id.user_name_view);
        timeView=view.findViewById(R.id.time_view);
        durationView=view.findViewById(R.id.duration_time_view);
        actionView=view.findViewById(R.id.action_text_view);
        themeView=view.findViewById(R.id.theme_image_view);
        descriptionView=view.findViewById(R.id.description_view);
        // LinkMovementMethod lets links in the rich text that bindData sets through
        // Util.setRichText respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        commentView=view.findViewById(R.id.chat_count_view);
        distanceView=view.findViewById(R.id.location_distance_view);
        viewerView=view.findViewById(R.id.viewer_count_view);
        shareView=view.findViewById(R.id.share_count_view);
        favView=view.findViewById(R.id.fav_count_view);
        commentIcon=view.findViewById(R.id.chat_count_icon);
        distanceIcon=view.findViewById(R.id.location_distance_icon);
        viewerIcon=view.findViewById(R.id.viewer_count_icon);
        shareIcon=view.findViewById(R.id.share_count_icon);
        favIcon=view.findViewById(R.id.fav_count_icon);
        moreView=view.findViewById(R.id.more_view);

        // privateTagView, buyBtn and the two price views are null-checked in bindData, so layouts
        // without them still bind.
        privateTagView=view.findViewById(R.id.private_tag_view);
        buyBtn=view.findViewById(R.id.buy_it_btn);

        priceAmountView=view.findViewById(R.id.price_amount_view);
        priceIconView=view.findViewById(R.id.price_icon_view);
    }

    @Override
    public void onSingleClicked() {
        // A single tap hands the last bound chat to forChat.
        forChat(chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }

    @Override
    public void bindData(final Chat chat) {
        // Stored first so the listeners created below act on this chat and not on one bound
        // earlier to the recycled holder.
        this.chat=chat;
        // The views are bound even when PageUrl is null, so a recycled holder does not keep the
        // previous chat's views.
        {
            // A live playlist not modified for five minutes is treated as a finished event stream
            if (this.chat.PageUrl!=null&&this.chat.PageUrl.endsWith("-.m3u8")&&(System.currentTimeMillis()-this.chat.ModifyTime)>Constant.FIVE_MINUTES){
                // replaceAll takes its first argument as a regular expression, so the dot matches
                // any character; after the endsWith check, a URL such as a-.m3u8 becomes
                // a-event.m3u8. The change is written into the chat object itself, so it outlives
                // this bind.
                this.chat.PageUrl=this.chat.PageUrl.replaceAll("-.m3u8","-event.m3u8");
            }
            // Computed once and reused for both generated face images below.
            final String shortName = Util.getShortName(this.chat.m_FirstName, this.chat.m_LastName);
            if (privateTagView!=null) {
                // A negative AccountID shows the private tag; the rest of the method uses
                // Math.abs(AccountID), so the sign does not change which account is compared or
                // loaded.
                privateTagView.setVisibility(chat.AccountID < 0 ? View.VISIBLE : View.GONE);
            }
            if (this.chat.FileUrl!=null&&this.chat.FileUrl.length()>0){
                // The signed URL is used only for loading; the chat's FileUrl string is left as it
                // was.
                String url=TransferMgr.signUrl(this.chat.FileUrl);
                int width=themeView.getLayoutParams().width;
                int height=themeView.getLayoutParams().height;
                // Once setTileWidth has set a positive width, the request is square, e.g. 360
                // gives 360 by 360 before Util.resize adjusts the pair.
                if (tileWidth>0){
                    width=tileWidth;
                    height=tileWidth;
                }
                int[] arr=Util.resize(width, height);
                // centerCrop fills the resized box and trims the overflow; the empty callbacks
                // leave success and failure without extra handling.
                Picasso.with(themeView.getContext())
                        .load(url)
                        .resize(arr[0], arr[1])
                        .centerCrop()
                        .into(themeView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {

                            }
                        });
            }else{
                // With no file, the cover shows a generated face built from the absolute account
                // id, the short name and a colour derived from that id, at the view's layout
                // width.
                FaceLoader.load(themeView.getContext(), Math.abs(this.chat.AccountID), shortName
                        , Util.getBackgroundColor(Math.abs(this.chat.AccountID)), themeView.getLayoutParams().width, themeView);
            }
            if (headIconView!=null) {
                FaceLoader.load(headIconView.getContext(), Math.abs(this.chat.AccountID), shortName
                        , Util.getBackgroundColor(Math.abs(this.chat.AccountID)), headIconView.getLayoutParams().width, headIconView);
            }

            nameView.setText(this.chat.getAccountName());
            if (timeView!=null) {
                // Shows the relative time followed by the ago string, wrapped in parentheses.
                timeView.setText("(" + DateUtil.getDateTimeAgo(timeView.getContext(), this.chat.ModifyTime) + timeView.getContext().getResources().getString(R.string.ago) + ")");
            }

            // File chats hide both the duration and the badge, whatever PageUrl holds.
            if (this.chat.hasExtraInfo("file")){
                if (actionView!=null){
                    actionView.setVisibility(View.GONE);
                }
                durationView.setVisibility(View.GONE);
            }else if (!TextUtils.isEmpty(this.chat.PageUrl)) {
                // PhotoID is multiplied by ten before formatting, e.g. PhotoID 6 is passed as 60.
                durationView.setText(DateUtil.getDurationTime(this.chat.PhotoID*10));
                if (actionView!=null){
                    // A -vod playlist or a URL with the checked https prefix counts as a finished
                    // recording: the owner gets a continue badge, and other viewers get a replay
                    // badge with no click action.
                    if (this.chat.PageUrl.endsWith("-vod.m3u8") || this.chat.PageUrl.startsWith("https://www.youtube.com")){
                        // Comparing absolute values lets a private chat by the current account
                        // still count as the user's own.
                        if(Math.abs(this.chat.AccountID)==AppConfiguration.get().ACCOUNT_ID){
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.continue_broadcast));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.continue_pink));
                            actionView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isSelectFunction()){
                                        return;
                                    }
                                    boolean isAudio=chat.hasExtraInfo("audio");
                                    // From API 23 on, recording starts only when
                                    // SystemUtil.requestRecordPermission returns true; earlier
                                    // versions start at once. isAudio selects mode 1 for audio
                                    // chats and 0 otherwise.
                                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                        if (SystemUtil.requestRecordPermission(mActivity)){
                                            HLSRecorderActivity.goActivity(mActivity,chat.getFollowingId(),null,isAudio?1:0,chat.getId());
                                        }
                                    }else {
                                        HLSRecorderActivity.goActivity(mActivity,chat.getFollowingId(),null,isAudio?1:0,chat.getId());
                                    }
                                }
                            });
                        }else {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                            // Clearing the listener keeps a recycled holder from running a handler
                            // set for an earlier chat.
                            actionView.setOnClickListener(null);
                        }
                    }else if (this.chat.PageUrl.endsWith("-event.m3u8")){
                        if (Math.abs(this.chat.AccountID)==AppConfiguration.get().ACCOUNT_ID){
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                            actionView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // BroadcastFixer runs on the bound chat; its callback can copy
                                    // the returned chat's PageUrl into the holder's chat, which
                                    // later clicks read.
                                    new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> commentList) {
                                            if (ret==1){
                                                ChatFullHolder.this.chat.PageUrl=chat.PageUrl;
                                            }
                                        }
                                    }).executeFix();
                                }
                            });
                        }else {
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.action_blue));
                            actionView.setOnClickListener(null);
                        }
                    }else{
                        // Other playlist URLs are treated as live. A local cache file named after
                        // the chat id also offers the fix action, as does being the owner of the
                        // chat.
                        File file=new File(FileUtil.getDirectory("cache"),this.chat.getId().toString());
                        // This compares AccountID with the account id, like the other branches.
                        if (Math.abs(this.chat.AccountID)==AppConfiguration.get().ACCOUNT_ID||file.exists()){
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.fix));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.icon_green));
                            actionView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isSelectFunction()){
                                        return;
                                    }
                                    new BroadcastFixer(actionView.getContext(), chat, new ChatCallback() {
                                        @Override
                                        public void callback(Chat chat, List<Comment> commentList) {
                                            if (ret==1){
                                                ChatFullHolder.this.chat.PageUrl=chat.PageUrl;
                                            }
                                        }
                                    }).executeFix();
                                }
                            });
                        }else{
                            // Without ownership or a cache file, the stream is labelled live and
                            // the badge has no click action.
                            actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                            actionView.setBackgroundColor(actionView.getContext().getResources().getColor(R.color.live_red));
                            actionView.setOnClickListener(null);
                        }
                    }
                    // Every branch above ends with the badge shown, undoing a GONE left by a file
                    // chat bound earlier.
                    actionView.setVisibility(View.VISIBLE);
                }
                durationView.setVisibility(View.VISIBLE);
            }else {
                durationView.setVisibility(View.GONE);
                if (actionView!=null){
                    actionView.setVisibility(View.GONE);
                }
            }
            Util.setRichText(descriptionView, this.chat.Title);
            // A null or zero count hides both the number and its icon; the viewer, share and vote
            // counters below follow the same rule.
            if (this.chat.CommentCount!=null&&this.chat.CommentCount>0){
                commentView.setText(""+ this.chat.CommentCount);
                commentView.setVisibility(View.VISIBLE);
                commentIcon.setVisibility(View.VISIBLE);
            }else {
                commentView.setVisibility(View.GONE);
                commentIcon.setVisibility(View.GONE);
            }
            if (Util.validateLocation(this.chat.Lat, this.chat.Log)){
                // Distance runs from the configured lat and lng to the chat's Lat and Log and is
                // then formatted by Util.convertDistance.
                final Double distance=Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, this.chat.Lat, this.chat.Log);
                distanceView.setText(Util.convertDistance(distanceView.getContext(),distance));
                distanceView.setVisibility(View.VISIBLE);
                distanceIcon.setVisibility(View.VISIBLE);
            }else {
                // An invalid location keeps the text visible with the unknown-place string but
                // hides the icon.
                distanceView.setVisibility(View.VISIBLE);
                distanceView.setText(R.string.unknow_planet);
                distanceIcon.setVisibility(View.GONE);
            }
            if (this.chat.ViewerCount!=null&&this.chat.ViewerCount>0){
                viewerView.setText(""+ this.chat.ViewerCount);
                viewerView.setVisibility(View.VISIBLE);
                viewerIcon.setVisibility(View.VISIBLE);
            }else {
                viewerView.setVisibility(View.GONE);
                viewerIcon.setVisibility(View.GONE);
            }
            if (this.chat.ShareCount!=null&&this.chat.ShareCount>0){
                shareView.setText(""+ this.chat.ShareCount);
                shareView.setVisibility(View.VISIBLE);
                shareIcon.setVisibility(View.VISIBLE);
            }else {
                shareView.setVisibility(View.GONE);
                shareIcon.setVisibility(View.GONE);
            }
            if (this.chat.VoteNumber!=null&&this.chat.VoteNumber>0){
                favView.setText(""+ this.chat.VoteNumber);
                favView.setVisibility(View.VISIBLE);
                favIcon.setVisibility(View.VISIBLE);
            }else {
                favView.setVisibility(View.GONE);
                favIcon.setVisibility(View.GONE);
            }
            if (priceAmountView!=null&&priceIconView!=null){
                // A positive CashPoints shows the amount with the diamond icon; zero or less hides
                // both.
                if (this.chat.CashPoints>0){
                    priceAmountView.setVisibility(View.VISIBLE);
                    priceIconView.setVisibility(View.VISIBLE);
                    priceAmountView.setText(this.chat.CashPoints+"");
                    priceIconView.setImageResource(R.mipmap.diamond);
                }else {
                    priceAmountView.setVisibility(View.GONE);
                    priceIconView.setVisibility(View.GONE);
                }
            }
            // In selection mode a row tap posts the chat as the selection and closes the activity;
            // otherwise setOnMultiClick handles the row's taps.
            if (isSelectFunction()){
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getBus().post(new SelectItemEvent(ChatFullHolder.this.chat));
                        mActivity.finish();
                    }
                });
            }else {
                setOnMultiClick(itemView);
            }

            if (buyBtn!=null){
                // The URL comes from the shopurl extra; a null or empty value hides the button and
                // drops its listener.
                final String url = this.chat.getExtraInfo("shopurl");
                if (!TextUtils.isEmpty(url)){
                    buyBtn.setVisibility(View.VISIBLE);
                    buyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isSelectFunction()){
                                return;
                            }
                            BrowserActivity.goActivity(buyBtn.getContext(), buyBtn.getContext().getResources().getString(R.string.shop_now),  url);
                        }
                    });
                }else {
                    buyBtn.setVisibility(View.GONE);
                    buyBtn.setOnClickListener(null);
                }
            }

            if (headIconView!=null){
                headIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelectFunction()){
                            // Unlike the row click, selecting through the head icon does not
                            // finish the activity.
                            EventBus.getBus().post(new SelectItemEvent(chat));
                        }else {
                            // Tapping the current account's own head icon does nothing; other
                            // accounts open their profile by absolute id.
                            if (Math.abs(ChatFullHolder.this.chat.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                                ActivityHelper.goProfile(v.getContext(), Math.abs(ChatFullHolder.this.chat.AccountID));
                            }
                        }
                    }
                });
            }

            if (moreView!=null){
                moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens ItemActivity with channel.ID and this chat's ID.
                        ItemActivity.goActivity(moreView.getContext(), channel.ID, chat.ID);
                    }
                });
            }
        }
    }

    @Override
    public void setTileWidth(int width) {
        tileWidth = width;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;
        ((RelativeLayout.LayoutParams) headIconView.getLayoutParams()).topMargin = tileWidth - Util.dip2px(headIconView.getContext(), 30);
        if (buyBtn!=null){
            ((RelativeLayout.LayoutParams) buyBtn.getLayoutParams()).topMargin = tileWidth - Util.dip2px(headIconView.getContext(), 35);
        }
    }
}
