package com.garmeren.android.plugin;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.pay.PayCallback;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.pay.PayEntry;
import com.garmeren.android.utils.CLog;

/**
 * Stand-in for a payment plug-in whose service SDK is not in this build. Every payment answers
 * unpaid (ret 0) and the service counts as not installed. Only a test may change the answer, with
 * its own call to setAnswerForTest.
 */
public class StandInPayCore implements PayCore {
    private static final String TAG = "StandInPayCore";
    /**
     * This is static, so a test setting applies to every pay core until it is set back to 0.
     */
    private static int answer = 0;
    private final String service;

    public StandInPayCore(String service) {
        this.service = service;
    }

    /**
     * For tests only: 1 makes the following payments answer paid, 0 restores unpaid.
     */
    public static void setAnswerForTest(int ret) {
        answer = ret;
    }

    @Override
    public boolean beInstalled(Activity activity) {
        return false;
    }

    @Override
    public void pay(Activity activity, PayEntry entry, PayCallback callback) {
        // Logged before the callback check, so every call leaves a line. The entry must not be
        // null.
        CLog.i(TAG, service + " pay " + entry.currency + entry.amount + " for " + entry.orderID);
        if (callback == null) {
            return;
        }
        // Any value other than 1 answers unpaid.
        if (answer == 1) {
            callback.payCallback(1, service + " payment done", null);
        } else {
            callback.payCallback(0, service + " payment is not available", null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void destroy() {
    }
}
