/*
 * Binds one Chat to a timeline tile, filling in the cover image or generated face, author, age,
 * live or replay status and duration, title, lock icon, counters, distance and click handlers.
 * bindData drives everything and can run many times on one holder as items are recycled. The
 * isPlay flag and playBtn image are written by bindData, the play button listener, onSingleClicked
 * and MyBroadCastReceiver, and play state goes out as ZorroEvent posts on EventBus. The receiver
 * is registered against mActivity during a bind, so unregister must be called to remove it.
 */
package com.garmeren.android.view.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

public class ChatPeriscopeHolder extends BaseViewHolder<Chat> {

    private static final String TAG = "ChatPeriscopeHolder";
    private ImageView playBtn;//语音播放按钮
    /**
     * Reset to false when the holder is rebound to a chat with another ID. It then changes through
     * the button toggle and through received broadcasts.
     */
    private boolean isPlay = false;//是否处于播放状态
    /**
     * Per holder: registered on the first bind that shows the play button and removed by unregister.
     */
    private BroadcastReceiver mBroadcastReceiver;
    public View maskView;
    public TextView nameView, timeView;
    public TextView messageView, durationView, statusView;
    public ImageView coverView;
    public Event event;
    public Chat chat;

    public TextView titleView;

    public TextView commentView;

    public TextView distanceView;

    public TextView viewerView;

    public TextView shareView;

    public TextView favView;

    public ImageView lockIcon;

    public ImageView commentIcon;

    public ImageView distanceIcon;

    public ImageView viewerIcon;

    public ImageView shareIcon;

    public ImageView favIcon;

    public ImageView moreView;

    public ChatPeriscopeHolder(View view) {
        super(view);
        playBtn = (RoundedImageView) view.findViewById(R.id.play_btn);
        maskView = view.findViewById(R.id.mask_view);
        nameView = (TextView) view.findViewById(R.id.user_name_view);
        timeView = (TextView) view.findViewById(R.id.time_view);
        messageView = (TextView) view.findViewById(R.id.message_view);
        durationView = (TextView) view.findViewById(R.id.duration_view);
        statusView = (TextView) view.findViewById(R.id.status_view);
        coverView = (ImageView) view.findViewById(R.id.cover_image_view);

        titleView = (TextView) view.findViewById(R.id.title_view);

        commentView = (TextView) view.findViewById(R.id.chat_count_view);

        distanceView = (TextView) view.findViewById(R.id.location_distance_view);

        viewerView = (TextView) view.findViewById(R.id.viewer_count_view);

        shareView = (TextView) view.findViewById(R.id.share_count_view);

        favView = (TextView) view.findViewById(R.id.fav_count_view);

        lockIcon = (ImageView) view.findViewById(R.id.image_lock_private);

        commentIcon = (ImageView) view.findViewById(R.id.chat_count_icon);

        distanceIcon = (ImageView) view.findViewById(R.id.location_distance_icon);

        viewerIcon = (ImageView) view.findViewById(R.id.viewer_count_icon);

        shareIcon = (ImageView) view.findViewById(R.id.share_count_icon);

        favIcon = (ImageView) view.findViewById(R.id.fav_count_icon);

        moreView = (ImageView) view.findViewById(R.id.more_view);

        // When homeStyle is 302, item_layout gets new wrap_content params with 20-pixel left and
        // right margins. These replace its XML params, including any RelativeLayout rules they
        // held.
        if (AppConfiguration.get().homeStyle == 302) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(20, 0, 20, 0);
            view.findViewById(R.id.item_layout).setLayoutParams(layoutParams);
        }
    }

    /**
     * Zero until set. When positive, it is used for both cover dimensions, giving a square
     * request. Otherwise the cover's layout-param width and height are used.
     */
    private int tileWidth;

    @Override
    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    @Override
    public void bindData(Chat item) {
        // A holder rebound to another item starts out stopped.
        if (chat == null || !chat.ID.equals(item.ID)) {
            isPlay = false;
        }
        chat = item;

        // A PageUrl ending in "-.m3u8" on a chat modified more than FIVE_MINUTES ago is rewritten
        // on the Chat itself. For example, "abc-.m3u8" becomes "abc-event.m3u8", so the status
        // check below reports it as a replay. The pattern goes through replaceAll, so it is a
        // regex.
        if(chat.PageUrl!=null&&
                chat.PageUrl.endsWith("-.m3u8")&&
                (System.currentTimeMillis()- chat.ModifyTime)> Constant.FIVE_MINUTES)
            chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8","-event.m3u8");

        String shortName = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // The first two entries of size set the Picasso resize. Only size[0] is passed to
        // FaceLoader.
        int[] size = Util.resize(tileWidth > 0 ? tileWidth : coverView.getLayoutParams().width, tileWidth > 0 ? tileWidth : coverView.getLayoutParams().height);
        if ((chat.FileUrl != null) && (chat.FileUrl.length() > 0)) {
            // A non-empty FileUrl is signed and loaded center-cropped. On success the cover plays
            // the scale animation; on error it falls back to the shadow image.
            String url = TransferMgr.signUrl(chat.FileUrl);
            Picasso.with(coverView.getContext())
                    .load(url)
                    .resize(size[0], size[1])
                    .centerCrop()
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
            // With no FileUrl, a face is generated from the account ID and short name, on a
            // background color derived from AccountID.
            FaceLoader.load(mActivity, chat.AccountID, shortName, Util.getBackgroundColor(chat.AccountID), size[0], coverView);
        }
        nameView.setText(chat.getAccountName());
        // The message is set only for Type 30 with a non-empty message; otherwise it is cleared.
        messageView.setText("");
        if (!TextUtils.isEmpty(chat.Message)) {
            if (chat.Type == 30) {
                messageView.setText(chat.Message);
            }
        }
        // Produces "(" + relative age + the "ago" string + ")", all taken from ModifyTime.
        timeView.setText("("+DateUtil.getDateTimeAgo(timeView.getContext(), chat.ModifyTime)+timeView.getContext().getResources().getString(R.string.ago)+")");

        // Status and duration appear only when PageUrl is non-empty. The status reads replay for
        // URLs ending in -vod.m3u8 or -event.m3u8 or containing //youtu.be, and living for
        // anything else.
        if (!TextUtils.isEmpty(chat.PageUrl)) {
            durationView.setText(DateUtil.getDurationTime(chat.PhotoID * 10));

            if( chat.PageUrl.endsWith("-vod.m3u8")||
                    chat.PageUrl.endsWith("-event.m3u8")||
                    chat.PageUrl.contains("//youtu.be"))
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
            else
                statusView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));

            statusView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }

        titleView.setText(chat.Title);

        // The lock icon is shown only for a negative AccountID.
        if(chat.AccountID < 0)
            lockIcon.setVisibility(View.VISIBLE);
        else
            lockIcon.setVisibility(View.GONE);

        // Each counter is shown with its icon only when the count is non-null and above zero. Null
        // or zero hides both, so a recycled tile never keeps an old count.
        if (chat.CommentCount != null && chat.CommentCount > 0) {
            commentView.setText(Util.floatString(chat.CommentCount));
            commentView.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentView.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        }

        // Distance is measured from the location stored in AppConfiguration. For an invalid
        // location the unknown-planet text is set, but the view is hidden anyway.
        if (Util.validateLocation(chat.Lat, chat.Log)) {
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
        }
        if (chat.ViewerCount != null && chat.ViewerCount > 0) {
            viewerView.setText(Util.floatString(chat.ViewerCount));
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }
        if (chat.ShareCount != null && chat.ShareCount > 0) {
            shareView.setText(Util.floatString(chat.ShareCount));
            shareView.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
        }
        if (chat.VoteNumber != null && chat.VoteNumber > 0) {
            favView.setText(Util.floatString(chat.VoteNumber));
            favView.setVisibility(View.VISIBLE);
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
            favIcon.setVisibility(View.GONE);
        }

        // In select mode, tapping the tile posts the chat as a SelectItemEvent and finishes the
        // activity. Otherwise the base class's multi-click handling is attached.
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

        // The more button is disabled for Type 75 chats and re-enabled for every other type, so a
        // recycled holder does not keep the disabled state.
        if(chat.Type==75){
            moreView.setEnabled(false);
        }else{
            moreView.setEnabled(true);
        }

        if(moreView!=null){
            // The listener reads the chat field at click time, so it opens ItemActivity for
            // whichever chat was bound last.
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(chat!=null)
                        ItemActivity.goActivity(moreView.getContext(),chat.getFollowingId(),chat.ID);
                }
            });
        }

        // && binds tighter than ||. A "memo" extra therefore shows the button whatever zorroDomain
        // is, while an "audio" extra needs a non-empty zorroDomain.
        if(!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)&&chat.hasExtraInfo("audio")
                ||chat.hasExtraInfo("memo")){
            playBtn.setVisibility(View.VISIBLE);
            if (isPlay) {
                playBtn.setImageResource(R.mipmap.zorro_pose);
            } else {
                playBtn.setImageResource(R.mipmap.zorro_play);
            }
            // Every qualifying bind posts the current play state. This includes rebinding the same
            // chat after a scroll, where isPlay was kept.
            EventBus.getBus().post(new ZorroEvent(chat.ID,isPlay,chat.PageUrl,1,chat.FollowingID));

            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the state, posts it, then swaps the icon to match.
                    isPlay =! isPlay;
                    EventBus.getBus().post(new ZorroEvent(chat.ID,isPlay,chat.PageUrl,1,chat.FollowingID));
                    if (isPlay) {
                        playBtn.setImageResource(R.mipmap.zorro_pose);
                    } else {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                    }
                }
            });

            // A receiver is registered on the first qualifying bind of this holder.
            if (mBroadcastReceiver == null) {
                mBroadcastReceiver = new MyBroadCastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("sendBroad");
                // Registered on the activity context. It stays active until unregister runs, even
                // if the holder is later bound to a chat without the button.
                mActivity.registerReceiver(mBroadcastReceiver, filter);
            }
        }else{
            playBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Single tap runs forChat. A stop event is also posted and the icon reset, but only for
     * "audio" chats with a zorroDomain; memo-only chats get neither.
     */
    @Override
    public void onSingleClicked() {
        forChat(chat);
        if (!TextUtils.isEmpty(AppConfiguration.get().zorroDomain)&&chat.hasExtraInfo("audio")) {
            // 停止播放
            EventBus.getBus().post(new ZorroEvent(chat.ID,false,chat.PageUrl,1,chat.FollowingID));
            playBtn.setImageResource(R.mipmap.zorro_play);
        }
    }

    @Override
    public void onDoubleClicked() {
        // Double tap only runs forChatList.
        forChatList();
    }

    /**
     * 注销广播
     */
    @Override
    public void unregister() {
        // The base class cleans up first. Then this holder's receiver is removed and the field
        // cleared, so a later bind can register a fresh one.
        super.unregister();
        // Unregisters this holder's receiver, if one was registered.
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Inner class reading the holder's current chat and playBtn. chat is already set when it runs,
     * because registration happens inside bindData after chat is assigned.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String name = intent.getStringExtra("name");
                // A missing or empty "name" extra is ignored. A name equal to the bound chat's
                // PageUrl marks it playing with the pause icon. Any other non-empty name,
                // including the literal "name", marks it stopped with the play icon, so a
                // broadcast about another stream turns this tile off.
                if (!TextUtils.isEmpty(name)) {
                    // A chat with a null PageUrl never matches.
                    if (name.equals(chat.PageUrl)) {
                        playBtn.setImageResource(R.mipmap.zorro_pose);
                        isPlay = true;
                    } else if ("name".equals(name)) {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                        isPlay = false;
                    } else {
                        playBtn.setImageResource(R.mipmap.zorro_play);
                        isPlay = false;
                    }
                }
            }
        }

    }
}
