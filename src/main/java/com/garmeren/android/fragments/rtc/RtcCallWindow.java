/*
 * Shows in-call controls as a full-screen window added straight to the WindowManager above other
 * apps. The hangup button closes the window and then calls localHangup(true). The mic button
 * toggles and reports the mute state through muteChoose. A tap on the control area shows or hides
 * the control panel. show builds and adds the view, and dispose removes it and may be called any
 * number of times.
 */
package com.garmeren.android.fragments.rtc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.fragments.helper.RtcCallRoomHelper;

public class RtcCallWindow {
    private View mContentView, controlPanel, hangupBtn, muteBtn;
    private WindowManager mWindowManager;
    private RtcCallRoomHelper.RTCActionCallback callback;
    private Context mContext;

    public RtcCallWindow(Context mContext, RtcCallRoomHelper.RTCActionCallback callback) {
        this.mContext = mContext;
        this.callback = callback;
        mWindowManager = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Builds a fresh view on each call and adds it to the window manager; dispose removes only the
     * most recent one.
     */
    public void show() {
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.rtc_call_float_window, null, false);
        controlPanel = mContentView.findViewById(R.id.control_panel);
        LinearLayout click = (LinearLayout) mContentView.findViewById(R.id.ll_control);
        hangupBtn = mContentView.findViewById(R.id.button_call_hangup);
        muteBtn = mContentView.findViewById(R.id.button_call_toggle_mic);

        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null){
                    // The window is removed before the callback hears of the hangup; with no
                    // callback the button does nothing.
                    dispose();
                    callback.localHangup(true);
                }
            }
        });

        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state stands for muted, so it is flipped first and the new value is
                // passed on.
                muteBtn.setSelected(!muteBtn.isSelected());

                if(callback != null){
                    callback.muteChoose(muteBtn.isSelected());
                }
            }
        });

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT draws above other apps and needs the overlay permission; without it
        // addView throws.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable leaves key input to the window below. The last three flags keep the screen
        // on, show the window over the lock screen and wake the screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowManager.addView(mContentView, params);

        click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE keeps the panel's space, so the layout does not shift when the panel
                // toggles.
                controlPanel.setVisibility(controlPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    public void dispose(){
        disappear();
    }

    private void disappear() {
        // The null check makes repeated dispose calls do nothing.
        if (mContentView != null) {
            mWindowManager.removeView(mContentView);
            mContentView = null;
        }
    }
}
