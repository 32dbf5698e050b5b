/*
 * Runs one audio or video call as a bound service: a client binds, gets an RTCBinder and drives
 * the call through startup, accept, hangup and the popup methods. Startup joins an IM channel
 * named from the two user ids and, for the caller, posts a call message through ChatProxy. Accept,
 * and an incoming "accepted" IM event, both lead to handleConnect, which shows an ongoing
 * notification, builds an RTCCore and starts media. Hangups from the binder, the IM bus or RTCCore
 * all end in handleDispose. The fields set by startup are read by every later step, so startup
 * comes first.
 */
package com.garmeren.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RTCActivity;
import com.garmeren.android.common.rtc.RTCCore;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.events.IMMessageEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatLayoutWindow;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.security.SecureRandom;
import java.util.List;

public class RTCService extends Service {
    private static final String TAG = "RTCService";

    /**
     * Set by RTCBinder.startup and read by the connect, channel and messaging steps that follow
     * it.
     */
    private boolean initiator;
    /**
     * Call type code: 22 picks the video-call label in startup, and any other value picks the
     * audio-call label.
     */
    private Integer type;
    private Long channelId;
    /**
     * Chat room id sent as the "room" parameter; startup fills it from chatRoomId, not from its
     * roomId argument.
     */
    private Long roomId;
    private Long callerId;
    private Long receiverId;
    private SurfaceView localVideoView;
    private SurfaceView remoteVideoView;
    /**
     * Floating window that holds the remote video while popped up; it is created on the first
     * popup and reused after that.
     */
    private FloatLayoutWindow remoteVideoLayout;
    /**
     * Room name passed to RTCCore; startup sets it only when roomId is positive, and a successful
     * chat reply replaces it with a random number.
     */
    private String rtcRoom;
    /**
     * IM channel name built in handleStartup; for example, ids 7 and 3 give "#3v7".
     */
    private String ircRoom;

    private RTCCore mRTCCore;

    private NotificationManager mNotificationManager;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private RTCBinder mBinder;
    private RTCListener mListener;
    /**
     * Built during onCreate, which runs on the main thread, so runnables posted from network
     * callbacks run there.
     */
    private Handler mainHandler = new Handler();

    public class RTCBinder extends Binder {
        /**
         * Stores the call parameters and joins the IM channel; when this side is the initiator, it
         * also posts a subtype 1 message tagged with the caller and recipient ids.
         */
        public void startup(boolean initiator, Long roomId, Integer type, Long channelId, Long chatRoomId, Long callerId, Long receiverId,
                            SurfaceView remoteVideoView, SurfaceView localVideoView) {
            RTCService.this.initiator = initiator;
            RTCService.this.type = type;
            RTCService.this.channelId = channelId;
            RTCService.this.roomId = chatRoomId;
            RTCService.this.callerId = callerId;
            RTCService.this.receiverId = receiverId;
            RTCService.this.remoteVideoView = remoteVideoView;
            RTCService.this.localVideoView = localVideoView;
            // roomId must be non-null here; a zero or negative value leaves rtcRoom as it was.
            if (roomId > 0) {
                RTCService.this.rtcRoom = roomId + "";
            }
            handleStartup();
            if (RTCService.this.initiator) {
                sendRtcMessage(RTCService.this.type, 1, "#rtcCaller=" + RTCService.this.callerId + " #rtcRecipients=" + RTCService.this.receiverId, getString(RTCService.this.type.intValue() == 22 ? R.string.video_call : R.string.audio_call));
            }
        }

        /**
         * Tears the call down locally first, then tells the peer with subtype 3.
         */
        public void hangup() {
            handleDispose();
            sendRtcMessage(RTCService.this.type, 3, "", getString(R.string.hangup));
        }

        /**
         * Starts media locally, then sends subtype 2 so the other side connects too.
         */
        public void accept() {
            handleConnect();
            sendRtcMessage(RTCService.this.type, 2, "", getString(R.string.accept));
        }

        public void mute(boolean mute) {
            // Both null checks make mute and switchCamera no-ops before accept or after dispose.
            if (mRTCCore != null) {
                mRTCCore.toggleMic(mute);
            }
        }

        public void switchCamera() {
            if (mRTCCore != null) {
                mRTCCore.switchCamera();
            }
        }

        public void popup() {
            handlePopup();
        }

        public void dispopup() {
            handleDispopup();
        }

        public void setListener(RTCListener listener) {
            mListener = listener;
        }
    }

    /**
     * Implemented by the bound client; mListener is called without a null check, so it must be set
     * before a peer can answer or hang up.
     */
    public interface RTCListener {
        void hangupCallback();

        void acceptCallback();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowParams = new WindowManager.LayoutParams();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Keeps the IM service running for the life of the call; onDestroy turns this off again.
        IMService.keepAlive(this, true);

        mBinder = new RTCBinder();
        // Registering lets whenIMMessage receive IMMessageEvent; onDestroy unregisters before
        // teardown so no event arrives midway.
        EventBus.getBus().register(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        // Ends media, the notification and the popup before the service leaves the IM channel.
        handleDispose();

        IMService.partChannel(this);
        IMService.keepAlive(this, false);
        super.onDestroy();
    }

    @Subscribe
    public void whenIMMessage(IMMessageEvent messageEvent) {
        try {
            Gson gson = new Gson();
            Chat chat = gson.fromJson(messageEvent.text, Chat.class);
            // 22 = video call, 23 = audio call; subtype 2 = accepted, 3 = hung up
            if ((chat.Type.intValue() == 22 || chat.Type.intValue() == 23) && chat.SubType.intValue() != 1) {
                if (chat.SubType.intValue() == 2) {
                    handleConnect();
                    mListener.acceptCallback();
                } else if (chat.SubType.intValue() == 3) {
                    handleDispose();
                    mListener.hangupCallback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleStartup() {
        ircRoom = "#";
        // Putting the smaller id first means caller and receiver compute the same channel name.
        if (callerId > receiverId) {
            ircRoom += receiverId + "v" + callerId;
        } else {
            ircRoom += callerId + "v" + receiverId;
        }
        CLog.e("IRCROOM", ircRoom + "   " + rtcRoom);
        IMService.joinChannel(this, ircRoom);
    }

    /**
     * Creates a new RTCCore and configures its callback, size, room and views before init and
     * start.
     */
    public void handleConnect() {
        showNotification();
        mRTCCore = RTCProxy.newInstance(this);
        mRTCCore.setCallback(new RTCCore.RTCCallback() {
            @Override
            public void onHangup() {
                // Clears the callback before handleDispose, so the core has no callback while it
                // is destroyed.
                mRTCCore.setCallback(null);
                handleDispose();
                mListener.hangupCallback();
            }
        });
        // 360 wide by 640 high, a portrait frame.
        mRTCCore.setVideoSize(360, 640);
        mRTCCore.setRoom(Uri.parse("https://appr.tc"), rtcRoom);
        mRTCCore.setSurfaceView(localVideoView, remoteVideoView);
        mRTCCore.init();
        mRTCCore.start();
    }

    /**
     * Can be called whether or not a call or popup is active, because each part checks its own
     * state first.
     */
    public void handleDispose() {
        hideNotification();
        if (mRTCCore != null) {
            mRTCCore.destory();
            mRTCCore = null;
        }
        // getParent is non-null only while the layout is attached to the window, so nothing is
        // removed if it was never added or is already gone.
        if (remoteVideoLayout != null && remoteVideoLayout.getParent() != null) {
            mWindowManager.removeView(remoteVideoLayout);
        }
    }

    /**
     * Moves the remote SurfaceView out of its current parent into a floating window of 90 by 160
     * dp in the top-right corner; remoteVideoView must have a parent when this runs.
     */
    public void handlePopup() {
        if (remoteVideoLayout == null) {
            remoteVideoLayout = new FloatLayoutWindow(this);
            remoteVideoLayout.setOnClickListener(new View.OnClickListener() {
                // Tapping the popup removes it and opens RTCActivity; NEW_TASK is required because
                // the activity is started from a service.
                @Override
                public void onClick(View view) {
                    mWindowManager.removeView(remoteVideoLayout);
                    Intent intent = new Intent(RTCService.this, RTCActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
        ((ViewGroup) remoteVideoView.getParent()).removeView(remoteVideoView);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        remoteVideoLayout.addView(remoteVideoView, layoutParams);

        // TYPE_PHONE draws over other apps, and NOT_FOCUSABLE together with NOT_TOUCH_MODAL lets
        // touches outside the small window reach the app beneath it.
        mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mWindowParams.format = 1;
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWindowParams.gravity = Gravity.RIGHT | Gravity.TOP;
        mWindowParams.width = Util.dip2px(this, 90);
        mWindowParams.height = Util.dip2px(this, 160);

        mWindowManager.addView(remoteVideoLayout, mWindowParams);
        // Hands the layout the same manager and params that were used to add it.
        remoteVideoLayout.setWindow(mWindowManager, mWindowParams);
    }

    private void handleDispopup() {
        if (remoteVideoLayout != null && remoteVideoLayout.getParent() != null) {
            mWindowManager.removeView(remoteVideoLayout);
        }
    }

    /**
     * Posts an ongoing, non-cancelable notification with id 9, which hideNotification cancels.
     * Tapping it opens RTCActivity, and its hangup action opens RTCActivity with action
     * EXTRA_RTC_CALL_STOP.
     */
    private void showNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("Speaking");
        builder.setSmallIcon(R.mipmap.call_accept);

        // The different request codes, 101 and 1024, keep the two PendingIntents apart even though
        // both target RTCActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 101, new Intent(this, RTCActivity.class), 0);
        builder.setContentIntent(pendingIntent);

        Intent intent = new Intent(this, RTCActivity.class);
        intent.setAction("EXTRA_RTC_CALL_STOP");
        PendingIntent stopIntent = PendingIntent.getActivity(this, 1024, intent, 0);
        builder.addAction(R.mipmap.call_hangup, getResources().getString(R.string.hangup), stopIntent);

        NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(new MediaSessionCompat(this, "MediaSession", new ComponentName(this, Intent.ACTION_MEDIA_BUTTON), null).getSessionToken());
        // Shows the hangup action, index 0, in the collapsed view.
        mediaStyle.setShowActionsInCompactView(0);
        builder.setStyle(mediaStyle);

        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setShowWhen(false);

        Notification notification = builder.build();
        mNotificationManager.notify(9, notification);
    }

    private void hideNotification() {
        mNotificationManager.cancel(9);
    }

    /**
     * Posts a call signal to the chat API, where stype is 1 for invite, 2 for accept and 3 for
     * hang up; the "temp" timestamp makes each request's parameters differ.
     */
    private void sendRtcMessage(int type, int stype, String extraInfo, String plainText) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", type));
        params.add(new NameValue("subtype", stype));
        params.add(new NameValue("message", plainText));
        params.add(new NameValue("extrainfo", extraInfo));
        params.add(new NameValue("room", roomId));
        params.add(new NameValue("temp", System.currentTimeMillis()));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat) {
                // The reply is handled on the main thread through mainHandler, because it changes
                // fields and touches views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            // On success, picks a random room number below 100000000, rejoins the
                            // channel, stores the number in PhotoID and sends the chat as JSON
                            // over IM.
                            Integer rid = new SecureRandom().nextInt(100000000);
                            rtcRoom = rid + "";
                            handleStartup();
                            chat.PhotoID = rid.longValue();
                            Gson gson = new Gson();
                            String text = gson.toJson(chat);
                            IMService.sendMessage(getApplicationContext(), text);
                        } else {
                            // Otherwise shows a short failure Snackbar anchored on
                            // remoteVideoView.
                            Snackbar.make(remoteVideoView, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
