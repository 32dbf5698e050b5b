package com.garmeren.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.RTCService;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

/**
 * One call between two members of a room: binds RTCService, which signals the call through the
 * room and IRC and runs the RTC core. The calling side invites at once; the called side (receive)
 * rings until accepted. Type 22 is a video call, 23 an audio call. The small window button
 * floats the remote video over other apps; the notification's hang-up comes back here with
 * ACTION_STOP.
 */
public class RTCActivity extends DefaultActivity {
    private static final String ACTION_STOP = "EXTRA_RTC_CALL_STOP";

    /** The call under way, kept while the screen is away behind the floating window. */
    private static Intent sCall;

    private RTCService.RTCBinder mBinder;
    private boolean bound = false;
    private boolean started = false;
    private boolean accepted = false;
    private SurfaceView localVideoView;
    private SurfaceView remoteVideoView;
    private FrameLayout remoteContainer;
    private FrameLayout localContainer;
    private View acceptBtn;
    private ImageView muteBtn;
    private TextView stateView;
    private boolean muted = false;

    public static void call(Activity activity, Long rtcRoomId, Long channelId, int type, Long roomId, Long receiverId, Long callerId) {
        activity.startActivity(intent(activity, true, rtcRoomId, channelId, type, roomId, callerId, receiverId));
    }

    public static void receive(Activity activity, Long rtcRoomId, Long channelId, int type, Long roomId, Long callerId, Long receiverId) {
        activity.startActivity(intent(activity, false, rtcRoomId, channelId, type, roomId, callerId, receiverId));
    }

    private static Intent intent(Context context, boolean initiator, Long rtcRoomId, Long channelId, int type, Long roomId, Long callerId, Long receiverId) {
        Intent intent = new Intent(context, RTCActivity.class);
        intent.putExtra("initiator", initiator);
        intent.putExtra("rtcRoomId", rtcRoomId == null ? 0L : rtcRoomId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("type", type);
        intent.putExtra("roomId", roomId);
        intent.putExtra("callerId", callerId);
        intent.putExtra("receiverId", receiverId);
        return intent;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (RTCService.RTCBinder) service;
            mBinder.setListener(new RTCService.RTCListener() {
                @Override
                public void hangupCallback() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endCall();
                        }
                    });
                }

                @Override
                public void acceptCallback() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showConnected();
                        }
                    });
                }
            });
            startCall();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_rtc);

        Intent intent = getIntent();
        if (!intent.hasExtra("type")) {
            if (sCall == null) {
                finish();
                return;
            }
            // back from the floating window or the notification
            intent = new Intent(sCall).setAction(getIntent().getAction());
            setIntent(intent);
        }

        remoteContainer = (FrameLayout) findViewById(R.id.remote_video_container);
        localContainer = (FrameLayout) findViewById(R.id.local_video_container);
        stateView = (TextView) findViewById(R.id.state_view);
        acceptBtn = findViewById(R.id.accept_btn);
        muteBtn = (ImageView) findViewById(R.id.mute_btn);

        boolean initiator = intent.getBooleanExtra("initiator", false);
        int type = intent.getIntExtra("type", 22);
        stateView.setText(type == 22 ? R.string.video_call : R.string.audio_call);
        acceptBtn.setVisibility(initiator ? View.GONE : View.VISIBLE);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null && !accepted) {
                    mBinder.accept();
                    showConnected();
                }
            }
        });
        findViewById(R.id.hangup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
            }
        });
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    muted = !muted;
                    mBinder.mute(muted);
                    muteBtn.setImageResource(muted ? R.mipmap.mute_on : R.mipmap.mute_off);
                }
            }
        });
        findViewById(R.id.switch_camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null) {
                    mBinder.switchCamera();
                }
            }
        });
        findViewById(R.id.popup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBinder != null && accepted && SystemUtil.canFloatWindow(RTCActivity.this)) {
                    mBinder.popup();
                    moveTaskToBack(true);
                }
            }
        });
        findViewById(R.id.switch_camera_btn).setVisibility(type == 22 ? View.VISIBLE : View.GONE);
        loadPeer(initiator ? intent.getLongExtra("receiverId", 0L) : intent.getLongExtra("callerId", 0L));

        bound = bindService(new Intent(this, RTCService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void loadPeer(final Long peerId) {
        final ImageView headView = (ImageView) findViewById(R.id.head_icon_view);
        final TextView nameView = (TextView) findViewById(R.id.user_name_view);
        UserProxy.getInstance().getProfile(peerId, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret != 1 || event == null) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nameView.setText(event.getAccountName());
                        FaceLoader.load(RTCActivity.this, Math.abs(peerId), Util.getShortName(event.FirstName, event.LastName),
                                Util.getBackgroundColor(Math.abs(peerId)), headView.getLayoutParams().width, headView);
                    }
                });
            }
        });
    }

    private void startCall() {
        if (ACTION_STOP.equals(getIntent().getAction())) {
            hangup();
            return;
        }
        if (started || mBinder == null) {
            return;
        }
        started = true;
        Intent intent = getIntent();
        localVideoView = RTCProxy.newSurface(this);
        remoteVideoView = RTCProxy.newSurface(this);
        attach(remoteContainer, remoteVideoView);
        attach(localContainer, localVideoView);
        sCall = new Intent(intent).setAction(null);
        mBinder.startup(intent.getBooleanExtra("initiator", false), intent.getLongExtra("rtcRoomId", 0L),
                intent.getIntExtra("type", 22), intent.getLongExtra("channelId", 0L), intent.getLongExtra("roomId", 0L),
                intent.getLongExtra("callerId", 0L), intent.getLongExtra("receiverId", 0L), remoteVideoView, localVideoView);
    }

    /**
     * Back from the floating window (the call goes on here) or the notification's hang-up.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_STOP.equals(intent.getAction())) {
            hangup();
        } else if (mBinder != null && remoteVideoView != null) {
            mBinder.dispopup();
            attach(remoteContainer, remoteVideoView);
        }
    }

    private static void attach(ViewGroup container, View view) {
        if (view == null) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showConnected() {
        accepted = true;
        acceptBtn.setVisibility(View.GONE);
        stateView.setText(R.string.accept);
    }

    private void hangup() {
        if (mBinder != null) {
            mBinder.hangup();
        }
        endCall();
    }

    private void endCall() {
        sCall = null;
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        hangup();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}
