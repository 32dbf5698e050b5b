/*
 * Shows a small red video icon as a floating window above other apps and opens TwilioRoomActivity
 * when it is tapped. Clients bind to the service and drive it through the binder: popup builds the
 * icon and its FloatLayoutWindow host on first use and adds the host to the WindowManager, and
 * dispopup removes it again. The window manager, one shared LayoutParams object and both views are
 * created once and reused by every later popup.
 */
package com.garmeren.module.multirtc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.garmeren.module.multirtc.activity.TwilioRoomActivity;
import com.makeramen.roundedimageview.RoundedImageView;

public class RTCPopWindowService extends Service {
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private RoundedImageView roundedImageView;
    private RTCBinder mBinder;
    private FloatLayoutWindow remoteVideoLayout;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Hands every binding client the same binder object created in onCreate.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowParams = new WindowManager.LayoutParams();
        mBinder = new RTCBinder();
    }



    /**
     * Local binder handed to bound clients; each method only forwards to the private show or hide
     * routine.
     */
    public class RTCBinder extends Binder {
        public void popup(){
            handlePopup();
        }
        public void dispopup(){
            hidePopup();
        }
    }

    private void hidePopup(){
        // The parent check makes a hide before any popup, or a second hide, do nothing instead of
        // asking the window manager to remove a view it does not hold.
        if (remoteVideoLayout != null && remoteVideoLayout.getParent() != null) {
            mWindowManager.removeView(remoteVideoLayout);
            // Detaching the icon from the host lets the next popup add it again, since a view can
            // have only one parent.
            remoteVideoLayout.removeAllViews();
        }
    }

    private void handlePopup() {
        if (roundedImageView == null) {
            roundedImageView = new RoundedImageView(this);
            roundedImageView.setImageResource(R.mipmap.mode_video);
            roundedImageView.setColorFilter(Color.RED);
            roundedImageView.setClickable(true);
        }
        if (remoteVideoLayout == null){
            remoteVideoLayout = new FloatLayoutWindow(this);
            // The click listener is attached only when the host is created, because the icon and
            // host are kept for the life of the service.
            roundedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping takes the bubble down the same way hidePopup does, then starts the
                    // room screen; NEW_TASK is required because a service has no activity task to
                    // start into.
                    mWindowManager.removeView(remoteVideoLayout);
                    remoteVideoLayout.removeAllViews();
                    Intent intent = new Intent(RTCPopWindowService.this, TwilioRoomActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        remoteVideoLayout.addView(roundedImageView, layoutParams);
        // TYPE_PHONE puts the window above other apps; the two flags pass touches outside the 40
        // dp square to the app beneath and keep input focus away from the bubble.
        mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mWindowParams.format = PixelFormat.RGBA_8888;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowParams.gravity = Gravity.TOP | Gravity.RIGHT;
        mWindowParams.width = Util.dip2px(this, 40f);
        mWindowParams.height = Util.dip2px(this, 40f);
        mWindowManager.addView(remoteVideoLayout, mWindowParams);
        // The host receives the same params object that later popups keep changing and reusing.
        remoteVideoLayout.setWindow(mWindowManager, mWindowParams);
    }
}
