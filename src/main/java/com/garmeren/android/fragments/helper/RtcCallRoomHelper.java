/*
 * Keeps the state of one RTC call room and reacts to the connection callbacks. The ICE callbacks
 * and error reports are moved onto the UI thread with runOnUiThread before they change state or
 * show dialogs. Every way out of a call ends in disconnect. disconnect clears activityRunning and,
 * when the chat's AccountID matches the configured ACCOUNT_ID, posts SwitchMuteEvent(false).
 * actionCallback routes mute and hang-up actions to onToggleMic and onCallHangUp.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.CallCancelCommentEvent;
import com.garmeren.android.events.broadcast.SwitchMuteEvent;
import com.garmeren.android.fragments.rtc.RtcCallWindow;
import com.garmeren.android.model.Chat;

public class RtcCallRoomHelper {
    private final Activity mActivity;
    private final View mContentView;
    private final Chat mChat;
    private String roomId;
    private String roomUri;
    private boolean commandLineRun;
    /**
     * When false, a reported error disconnects silently instead of showing a dialog. disconnect
     * sets it to false.
     */
    private boolean activityRunning;
    /**
     * Set by the first reported error, so later errors do not reach disconnectWithErrorMessage.
     */
    private boolean isError;
    private boolean micEnabled = true;
    private RtcCallWindow rtcCallWindow;
    private boolean askedFloatWindow = false;

    public RtcCallRoomHelper(Activity activity, View contentView, Chat chat) {
        mActivity = activity;
        mChat = chat;
        mContentView = contentView;
    }

    public void initView() {
    }

    /**
     * The mute flag and hang-up flag from the callback are not passed on.
     */
    private RTCActionCallback actionCallback = new RTCActionCallback() {
        @Override
        public void muteChoose(boolean locallyMuted) {
            onToggleMic();
        }

        @Override
        public void localHangup(boolean hangUp) {
            // Passing false keeps rtcCallWindow undisposed. CallCancelCommentEvent is posted only
            // after disconnect has run.
            onCallHangUp(false);
            EventBus.getBus().post(new CallCancelCommentEvent());
        }
    };

    /**
     * Stores liveId as roomId and shows an existing call window again before startCall runs.
     */
    public void bindData(String liveId) {
        roomId = liveId;
        if (rtcCallWindow != null) {
            rtcCallWindow.show();
        }
        startCall();
    }

    private void startCall() {
    }

    //断开连接
    private void disconnect() {
        activityRunning = false;
        // A null mChat skips the event. Otherwise the chat's account id is compared numerically
        // with the signed-in account id.
        if (mChat != null && mChat.AccountID.intValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            EventBus.getBus().post(new SwitchMuteEvent(false));
        }
    }

    public void onCallHangUp(boolean statut) {
        // The window is disposed only when statut is true and a window exists. disconnect runs in
        // both cases.
        if (statut && rtcCallWindow != null) {
            rtcCallWindow.dispose();
        }
        disconnect();
    }

    private void callConnected() {
    }

    //静音
    public boolean onToggleMic() {
        return micEnabled;
    }

    private void reportError(final String errorMessage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This check and the set below run on the UI thread, which keeps the error
                // handling to a single pass.
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(errorMessage);
                }
            }
        });
    }

    private void disconnectWithErrorMessage(final String errorMessage) {
        // When commandLineRun is set or activityRunning is false, the call disconnects at once.
        // Otherwise a dialog that cannot be cancelled waits for OK before disconnecting.
        if (commandLineRun || !activityRunning) {
            disconnect();
        } else {
            new AlertDialog.Builder(mActivity, R.style.GarmerenDialog)
                    .setTitle("error")
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            disconnect();
                        }
                    })
                    .create()
                    .show();
        }
    }

    public void onIceConnected() {
        // The connected handling is moved to the UI thread, because ICE callbacks may arrive on
        // another thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callConnected();
            }
        });
    }

    public void onIceDisconnected() {
        // Disconnect runs on the UI thread, like the other connection callbacks.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    public void onPeerConnectionClosed() {
    }

    public void onPeerConnectionError(final String description) {
        reportError(description);
    }

    /**
     * Lets call controls report mute choice and local hang-up. The implementation held in
     * actionCallback forwards both.
     */
    public interface RTCActionCallback {
        void muteChoose(boolean mute);

        void localHangup(boolean hangup);
    }
}
