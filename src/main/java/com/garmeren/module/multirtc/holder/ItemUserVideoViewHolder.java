/*
 * Binds one square participant tile of a multi-party call to a Chat entry whose Message holds a
 * user id, or "null" for an empty seat. setTileWidth sizes the tile and stores the width that
 * loadUserIcon later passes to FaceLoader. bindData clears the SurfaceView through RTCCore,
 * chooses among the empty-seat image, live video and a fetched profile avatar, and shows camera,
 * voice and video controls only on the signed-in account's own tile. Clicking the surface or the
 * avatar of an occupied tile posts its Chat on the EventBus. Listeners read mchat and isLoaded,
 * which bindData sets.
 */
package com.garmeren.module.multirtc.holder;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.events.TwilioUserDataEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemUserVideoViewHolder extends BaseViewHolder {

    private final ImageView ivNullRoom;
    private final RelativeLayout rlUserView;
    private final SurfaceView userCameraView;
    private final TextView userName;
    private final ImageView ivUserIcon;
    private final ImageView changeCamera, changeVoice, changeVideo;
    /**
     * Entry from the latest bindData; it is null before the first bind, so the listeners depend on
     * bindData having run.
     */
    private Chat mchat;
    private final boolean isHost;
    private final RTCCore rtcCore;
    private final LinearLayout llHostViewControl;
    /**
     * True once a profile request has started for the current binding; bindData clears it so
     * reused holders fetch again.
     */
    private boolean isLoaded = false;
    /**
     * Size passed to FaceLoader; it stays 0 until setTileWidth is called.
     */
    private int width;

    public ItemUserVideoViewHolder(View view, final RTCCore rtcCore, boolean isHost) {
        super(view);

        this.isHost = isHost;
        this.rtcCore = rtcCore;
        ivNullRoom = (ImageView) view.findViewById(R.id.iv_null_room);
        rlUserView = (RelativeLayout) view.findViewById(R.id.rl_user_view);
        userCameraView = (SurfaceView) view.findViewById(R.id.user_camera_view);
        llHostViewControl = (LinearLayout) view.findViewById(R.id.ll_host_view_control);
        changeVoice = (ImageView) view.findViewById(R.id.change_voice);
        changeCamera = (ImageView) view.findViewById(R.id.change_camera);
        ivUserIcon = (ImageView) view.findViewById(R.id.iv_user_icon);
        changeVideo = (ImageView) view.findViewById(R.id.change_video);
        userName = (TextView) view.findViewById(R.id.user_name);

        userCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty seats have no user, so clicks on them post nothing.
                if (!mchat.Message.equals("null")){
                    EventBus.getBus().post(new TwilioUserDataEvent(mchat));
                }
            }
        });
        changeVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon reflects the state about to be set: with voice currently off it shows
                // mute_off and then enables voice, matching bindData's mapping.
                changeVoice.setImageResource(!rtcCore.getVoiceEnable() ? R.mipmap.mute_off : R.mipmap.mute_on);
                rtcCore.changVoice(!rtcCore.getVoiceEnable());
            }
        });
        changeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rtcCore.changeCamera(userCameraView);
            }
        });
        changeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching video off hides the surface and shows the avatar, fetching the profile
                // first if this binding has not already done so; switching on restores the
                // surface.
                if (rtcCore.isCameraEnable()) {
                    if (!isLoaded){
                        loadUserIcon();
                    }
                    rtcCore.changeVideo(false);

                    changeVideo.setImageResource(R.mipmap.ic_videocam_off_black);
                    userCameraView.setVisibility(View.GONE);
                    ivUserIcon.setVisibility(View.VISIBLE);
                } else {
                    rtcCore.changeVideo(true);
                    changeVideo.setImageResource(R.mipmap.ic_videocam_white);
                    userCameraView.setVisibility(View.VISIBLE);
                    ivUserIcon.setVisibility(View.GONE);
                }
            }
        });
        ivUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mchat.Message.equals("null")){
                    EventBus.getBus().post(new TwilioUserDataEvent(mchat));
                }
            }
        });
    }

    @Override
    public void bindData(Entry entry) {
        // The cast requires each entry bound here to be a Chat; any other Entry throws
        // ClassCastException.
        mchat = (Chat) entry;
        isLoaded = false;
        // The holder is reused for other users, so any renderer from the previous binding is
        // cleared from the surface first.
        rtcCore.removeAllView(userCameraView);
        // A message of "null" marks an empty slot
        if (mchat.Message.equals("null")) {
            ivNullRoom.setVisibility(View.VISIBLE);
            rlUserView.setVisibility(View.GONE);
            userCameraView.setVisibility(View.GONE);
        } else {
            ivNullRoom.setVisibility(View.GONE);
            rlUserView.setVisibility(View.VISIBLE);
            userCameraView.setTag(mchat.Message);
            // When this user has neither a camera nor a screen track, the avatar stands in for the
            // empty surface.
            if (!rtcCore.cameraTrackEnabled(mchat.Message) && !rtcCore.screenTrackEnabled(mchat.Message)) {
                loadUserIcon();
                userCameraView.setVisibility(View.GONE);
                ivUserIcon.setVisibility(View.VISIBLE);
            } else {
                userCameraView.setVisibility(View.VISIBLE);
                ivUserIcon.setVisibility(View.GONE);
            }
            // Passes true only when a remote user shares a screen; for the signed-in account the
            // second term is false, so the flag is always false there.
            rtcCore.LoadSurfaceView(userCameraView, rtcCore.screenTrackEnabled(mchat.Message) && !mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)));
            // Local controls appear only on the signed-in account's tile and only when
            // getTagType() is not -1; any other tile hides them.
            if (mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && rtcCore.getTagType() != -1) {
                if (rtcCore.isOnlyVideo())
                    changeCamera.setVisibility(View.GONE);
                else
                    changeCamera.setVisibility(View.VISIBLE);
                // Icons are refreshed from RTCCore on each bind so a reused tile does not keep
                // icons from an earlier state.
                changeVideo.setImageResource(rtcCore.isCameraEnable() ? R.mipmap.ic_videocam_white : R.mipmap.ic_videocam_off_black );
                if (rtcCore.getVoiceEnable()){
                    changeVoice.setImageResource(R.mipmap.mute_off);
                }else{
                    changeVoice.setImageResource(R.mipmap.mute_on);
                }
                llHostViewControl.setVisibility(View.VISIBLE);
            } else {
                llHostViewControl.setVisibility(View.GONE);
            }
        }

    }

    private void loadUserIcon() {
        isLoaded = true;
        // The id is kept so a profile reply that lands after the holder is rebound to another user
        // is discarded below.
        final String requestedId = mchat.Message;

        // Long.valueOf throws NumberFormatException if Message is not a decimal long.
        UserProxy.getInstance().getProfile(Long.valueOf(mchat.Message), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // The callback may arrive off the UI thread, so the view changes are posted to it.
                mActivity.runOnUiThread(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void run() {
                        // Applies the avatar and name only when ret is 1 and the tile still shows
                        // the requested user.
                        if (ret == 1 && requestedId.equals(mchat.Message)) {
                            // The avatar is drawn at the stored tile width, for example 320 after
                            // setTileWidth(320).
                            FaceLoader.load(ivUserIcon.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), width, ivUserIcon);
                            userName.setText(event.getAccountName());
                        }
                    }
                });
            }
        });
    }


    /**
     * Makes the tile square: for width 320, the item view, the camera surface and the avatar icon
     * each get layout params of 320 by 320.
     */
    @Override
    public void setTileWidth(int width) {
        this.width = width;
        userCameraView.getLayoutParams().width = width;
        userCameraView.getLayoutParams().height = width;
        itemView.getLayoutParams().height = width;
        itemView.getLayoutParams().width = width;
        ivUserIcon.getLayoutParams().width = width;
        ivUserIcon.getLayoutParams().height = width;
    }
}
