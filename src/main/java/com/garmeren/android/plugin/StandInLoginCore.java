package com.garmeren.android.plugin;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;

/**
 * Stand-in for a sign-in plug-in whose service SDK is not in this build: every sign-in and
 * authorization is refused through onError, logout has nothing to undo.
 */
public class StandInLoginCore implements LoginCore {
    private static final String TAG = "StandInLoginCore";
    private final String service;

    public StandInLoginCore(String service) {
        this.service = service;
    }

    @Override
    public void login(Activity activity, LoginCallback callback) {
        refuse(callback);
    }

    /**
     * No session is ever opened, so there is nothing to end.
     */
    @Override
    public void logout(Activity activity) {
    }

    @Override
    public void authorize(Activity activity, LoginCallback callback) {
        refuse(callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Logs the refusal and reports the same text. With a null callback only the log line remains,
     * so callers need not check first.
     */
    private void refuse(LoginCallback callback) {
        CLog.i(TAG, service + " sign-in is not available");
        if (callback != null) {
            callback.onError(service + " sign-in is not available");
        }
    }
}
