/*
 * Binds one participant tile of a multi-party call to a Chat entry whose Message holds a user id,
 * or the string "null" for an empty seat. bindData clears the tile's SurfaceView through RTCCore,
 * then picks among the empty-seat image, live video and a profile avatar fetched by loadUserIcon.
 * The camera, voice and video controls appear only on the signed-in account's own tile. The click
 * handlers read mchat and the isLoaded flag that bindData sets, so bindData must run before any
 * click is handled.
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

public class ItemUserInterviewViewHolder extends BaseViewHolder {

    private final ImageView ivNullRoom;
    private final RelativeLayout rlUserView;
    private final SurfaceView userCameraView;
    private final TextView userName;
    private final ImageView ivUserIcon;
    private final ImageView changeCamera, changeVoice, changeVideo;
    /**
     * Entry from the latest bindData; it is null until then, and every listener that reads it
     * depends on a prior bind.
     */
    private Chat mchat;
    private final boolean isHost;
    private final RTCCore rtcCore;
    private final LinearLayout llHostViewControl;
    /**
     * Marks that a profile request was started for the current binding; bindData clears it so a
     * recycled holder fetches the new user's profile.
     */
    private boolean isLoaded = false;
    private int width;

    public ItemUserInterviewViewHolder(View view, final RTCCore rtcCore, boolean isHost) {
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
                if (!mchat.Message.equals("null")) {
                }
            }
        });
        changeVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is chosen from the state before the toggle: with voice off, it shows
                // mute_off and then enables voice, the same mapping bindData uses for enabled
                // voice.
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
                // Turning video off swaps the surface for the avatar, so the profile is fetched
                // first unless this binding already started a fetch; turning it on reverses both
                // visibilities.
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
                // An empty seat has no user, so only an occupied tile posts its Chat on the bus.
                if (!mchat.Message.equals("null")){
                    EventBus.getBus().post(new TwilioUserDataEvent(mchat));
                }
            }
        });
    }


    @Override
    public void bindData(Entry entry) {
        // The cast assumes each entry bound here is a Chat; any other Entry throws
        // ClassCastException.
        mchat = (Chat) entry;
        isLoaded = false;
        // Holders are reused across users, so any renderer left on this surface by the previous
        // binding is removed before the new state is chosen.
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
            // With neither a camera nor a screen track for this user there is nothing to render,
            // so the avatar takes the surface's place.
            if (!rtcCore.cameraTrackEnabled(mchat.Message) && !rtcCore.screenTrackEnabled(mchat.Message)) {
                loadUserIcon();
                userCameraView.setVisibility(View.GONE);
                ivUserIcon.setVisibility(View.VISIBLE);
            } else {
                userCameraView.setVisibility(View.VISIBLE);
                ivUserIcon.setVisibility(View.GONE);
            }
            // The flag is true only for a remote user sharing a screen; the local account always
            // yields false, even while sharing.
            rtcCore.LoadSurfaceView(userCameraView, rtcCore.screenTrackEnabled(mchat.Message) && !mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)));
            // Controls show only on the signed-in account's own tile and only when getTagType() is
            // not -1; all other tiles hide them.
            if (mchat.Message.equals(String.valueOf(AppConfiguration.get().ACCOUNT_ID)) && rtcCore.getTagType() != -1) {
                if (rtcCore.isOnlyVideo())
                    changeCamera.setVisibility(View.GONE);
                else
                    changeCamera.setVisibility(View.VISIBLE);
                // Icons are reset from RTCCore state on every bind because a reused tile may still
                // show icons from an earlier state.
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
        // Captures the id so a reply arriving after the holder is rebound to another user fails
        // the check below.
        final String requestedId = mchat.Message;

        // Long.valueOf throws NumberFormatException when Message is not a decimal long.
        UserProxy.getInstance().getProfile(Long.valueOf(mchat.Message), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                // Views may only be changed on the UI thread, so the result is posted there.
                mActivity.runOnUiThread(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void run() {
                        // The avatar and name are applied only when ret is 1 and the tile still
                        // shows the user that was requested.
                        if (ret == 1 && requestedId.equals(mchat.Message)) {
                            // The avatar is sized from the icon's current width; View.getWidth
                            // returns 0 until the view has been laid out.
                            FaceLoader.load(ivUserIcon.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), ivUserIcon.getWidth(), ivUserIcon);
                            userName.setText(event.getAccountName());
                        }
                    }
                });
            }
        });
    }


    @Override
    public void setTileWidth(int width) {
        // Only records the width; no view here is resized from it.
        this.width = width;

    }
}
