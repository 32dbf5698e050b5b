/*
 * Binds a chat as a square grid tile showing a thumbnail, the account name, distance, viewer count
 * and a live or replay badge. setTileWidth sizes the tile and stores the width that bindData uses
 * to resize the thumbnail, so it should run first. bindData may rewrite a stale stream URL before
 * choosing the badge from it. Taps either hand the chat back to a selecting screen or use the base
 * class's click handling, whose single and double click hooks are overridden at the end.
 */
package com.garmeren.android.view.timeline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ChatBriefHolder extends BaseViewHolder<Chat> {
    private int width;
    public TextView nameView;
    public TextView actionView;
    public TextView distanceView;
    public TextView viewerView;
    public View maskView;
    public ImageView themeView;
    public ImageView distanceIcon;
    public ImageView viewerIcon;
    public Chat chat;
    public View actionLayout;

    public ChatBriefHolder(View v) {
        super(v);

        maskView = v.findViewById(R.id.mask_view);
        nameView = (TextView) v.findViewById(R.id.user_name_view);
        actionView = (TextView) v.findViewById(R.id.action_view);
        distanceView = (TextView) v.findViewById(R.id.location_distance_view);
        viewerView = (TextView) v.findViewById(R.id.viewer_count_view);
        themeView = (ImageView) v.findViewById(R.id.theme_view);
        distanceIcon = (ImageView) v.findViewById(R.id.location_distance_icon);
        viewerIcon = (ImageView) v.findViewById(R.id.viewer_count_icon);
        actionLayout = v.findViewById(R.id.action_layout);
    }

    @Override
    public void setTileWidth(int tileWidth) {
        this.width = tileWidth;
        // Tile and thumbnail are square, and the mask covers half the height: a width of 300 gives
        // a 300x300 tile with a mask 150 high.
        itemView.getLayoutParams().width = tileWidth;
        itemView.getLayoutParams().height = tileWidth;
        themeView.getLayoutParams().width = tileWidth;
        themeView.getLayoutParams().height = tileWidth;
        maskView.getLayoutParams().height = tileWidth / 2;
    }

    @Override
    public void bindData(final Chat chat) {
        this.chat = chat;
        // A stream URL ending in "-.m3u8" whose ModifyTime is older than FIVE_MINUTES is switched
        // to the "-event.m3u8" form. For example, "abc-.m3u8" modified ten minutes ago becomes
        // "abc-event.m3u8", and the badge below then shows replay.
        if (!TextUtils.isEmpty(this.chat.PageUrl)
                && this.chat.PageUrl.endsWith("-.m3u8")
                && System.currentTimeMillis() - this.chat.ModifyTime > Constant.FIVE_MINUTES) {
            this.chat.PageUrl = this.chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
        }
        if (this.chat.FileUrl != null && this.chat.FileUrl.length() > 0) {
            // Uses the width stored by setTileWidth, which is still 0 if that was never called.
            int[] size = Util.resize(width, width);
            // The signed URL is loaded and center-cropped to the resized box. A successful load
            // plays a scale animation, and an error leaves the view unchanged.
            Picasso.with(themeView.getContext()).load(TransferMgr.signUrl(this.chat.FileUrl)).resize(size[0], size[1]).centerCrop().into(themeView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(themeView).start();
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // A chat without a file gets a white fill, so a recycled tile does not keep the
            // previous thumbnail.
            themeView.setImageDrawable(new ColorDrawable(Color.WHITE));
        }
        nameView.setText(this.chat.getAccountName());
        if (Util.validateLocation(this.chat.Lat, this.chat.Log)) {
            // Distance from the device position stored in AppConfiguration to the chat's Lat and
            // Log.
            Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, this.chat.Lat, this.chat.Log);
            distanceView.setText(Util.convertDistance(distanceView.getContext(), distance));
            distanceView.setVisibility(View.VISIBLE);
            distanceIcon.setVisibility(View.VISIBLE);
        } else {
            distanceView.setText(R.string.unknow_planet);
            distanceView.setVisibility(View.GONE);
            distanceIcon.setVisibility(View.GONE);
        }
        // A null count and a zero count both hide the viewer label and icon.
        if (this.chat.ViewerCount != null && this.chat.ViewerCount > 0) {
            viewerView.setText("" + this.chat.ViewerCount);
            viewerView.setVisibility(View.VISIBLE);
            viewerIcon.setVisibility(View.VISIBLE);
        } else {
            viewerView.setVisibility(View.GONE);
            viewerIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.chat.PageUrl)) {
            // URLs ending in "-vod" or "-event" playlists count as replays; any other non-empty
            // URL is labelled live.
            if (this.chat.PageUrl.endsWith("-vod.m3u8") || this.chat.PageUrl.endsWith("-event.m3u8")) {
                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_replay));
                actionView.setBackgroundResource(R.drawable.rounder_dark_blue_8);
            } else {
                actionView.setText(ApplicationContext.getApplication().getString(R.string.broadcast_state_living));
                actionView.setBackgroundResource(R.drawable.rounder_dark_red_8);
            }
            actionView.setVisibility(View.VISIBLE);
        } else {
            actionView.setVisibility(View.GONE);
        }
        // In selection mode, tapping the thumbnail posts this chat on the bus and closes the
        // activity instead of opening the chat.
        if (isSelectFunction()) {
            themeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new SelectItemEvent(chat));
                    mActivity.finish();
                }
            });
        } else {
            setOnMultiClick(themeView);
        }
        // File chats hide the action layout. Other chats show it, so a recycled tile is restored.
        if(chat.hasExtraInfo("file")){
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSingleClicked(){
        forChat(chat);
    }

    @Override
    public void onDoubleClicked(){
        forChatList();
    }
}
