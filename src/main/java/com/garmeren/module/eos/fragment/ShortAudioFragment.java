/*
 * Records a short voice clip while a hold button is pressed, and posts the clip path on the
 * EventBus as a MessageSubmitEvent. Holding opens VoiceRecordPopup, starts the ripple animation,
 * and drives a progress bar from a TimeHelper timer. Releasing cancels the timer, closes the popup
 * and resets the button, ripple and bar. The fragment registers on the bus when its view is
 * created and unregisters in onDestroy.
 */
package com.garmeren.module.eos.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.util.TimeHelper;
import com.garmeren.android.eos.util.TimeStateListener;
import com.garmeren.android.events.MessageSubmitEvent;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.HoldTextButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.eos.view.WaterRippleView;

public class ShortAudioFragment extends Fragment {
    private static final String TAG = "ShortAudioFragment";
    private View contentView;
    private HoldTextButton shutterBtn;
    private WaterRippleView mWaveView;
    private ProgressBar progressBarView;
    private Activity activity;
    private String mVoicePath;
    private ImageView backBtn;

    public static ShortAudioFragment newInstance() {
        Bundle args = new Bundle();
        ShortAudioFragment fragment = new ShortAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_short_audio, container, false);
        activity = getActivity();
        // Registration here is paired with unregister in onDestroy, not in onDestroyView.
        EventBus.getBus().register(this);
        init();
        return contentView;
    }

    private void init() {
        initView();
        initListener();
    }

    private void initListener() {
        shutterBtn.setOnHoldListener(new OnHoldListener() {
            @Override
            public void onHoldStart(View v) {
                // The selected state marks a recording in progress; it is set below and cleared in
                // onHoldEnd, so a second hold start can't open another popup.
                if (!shutterBtn.isSelected()) {
                    VoiceRecordPopup.show(activity, shutterBtn, new VoiceRecordPopup.VoiceCallback() {
                        @Override
                        public void callback(String path, long duration) {
                            // A callback with an empty path posts nothing, and mVoicePath keeps
                            // its previous value.
                            if (!TextUtils.isEmpty(path)) {
                                mVoicePath = path;
                                EventBus.getBus().post(new MessageSubmitEvent("", mVoicePath));
                            }
                        }
                    });
                    VoiceRecordPopup.setVisibility(false);
                    shutterBtn.setSelected(true);
                    mWaveView.start();
                    TimeHelper.setTimer(new TimeStateListener() {
                        @Override
                        public void TimeStateCallBack(int time) {
                            // Timer values are capped at 150, so a time of 200 sets the bar to
                            // 150.
                            if (time > 150) {
                                progressBarView.setProgress(150);
                            } else {
                                progressBarView.setProgress(time);
                            }
                        }
                    });

                }
            }

            @Override
            public void onHoldMove(View v, float last) {

            }

            @Override
            public void onHoldEnd(View v) {
                // The timer is cancelled first, so no tick can move the bar after it is reset to 0
                // below.
                TimeHelper.cancel();
                VoiceRecordPopup.dismiss();
                mWaveView.stop();
                shutterBtn.setSelected(false);
                progressBarView.setProgress(0);

            }

            @Override
            public void onClick(View v) {

            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    private void initView() {
        shutterBtn = contentView.findViewById(R.id.shutter_btn);
        backBtn = contentView.findViewById(R.id.back_btn);
        progressBarView = contentView.findViewById(R.id.progress_view_state);
        mWaveView = contentView.findViewById(R.id.water_rippleview);
        mWaveView.setDuration(5000);
        mWaveView.setStyle(Paint.Style.FILL);
        mWaveView.setColor(Color.parseColor("#1AA1F3"));
        mWaveView.setInterpolator(new LinearOutSlowInInterpolator());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
