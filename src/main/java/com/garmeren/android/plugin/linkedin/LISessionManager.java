package com.garmeren.android.plugin.linkedin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garmeren.android.utils.CLog;

/**
 * The LinkedIn session of this device: it takes the answer of LinkedIn's sign-in screen. The
 * LinkedIn SDK is not in this build and the LinkedIn plug-ins never open that screen, so there is
 * never a session: an answer that still arrives is only logged.
 */
public class LISessionManager {
    private static final String TAG = "LISessionManager";
    private static LISessionManager instance;

    /**
     * Lazy singleton, synchronized so two threads asking at once still share one instance.
     */
    public static synchronized LISessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new LISessionManager();
        }
        return instance;
    }

    private LISessionManager() {
    }

    /**
     * Logs only the two codes, so any data intent, null included, is accepted.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        CLog.i(TAG, "LinkedIn answer " + requestCode + "/" + resultCode + " ignored (no LinkedIn in this build)");
    }
}
