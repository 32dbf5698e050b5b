package com.garmeren.android.plugin;

import android.app.Activity;
import android.widget.Toast;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.utils.CLog;

/**
 * Stand-in for a share plug-in whose service SDK is not in this build: nothing is posted and the
 * user is told so.
 */
public class StandInShareCore implements ShareCore {
    private static final String TAG = "StandInShareCore";
    private final String service;

    public StandInShareCore(String service) {
        this.service = service;
    }

    @Override
    public void sendShare(Activity activity, ShareEntry entry) {
        refuse(activity, entry);
    }

    @Override
    public void sendSilent(Activity activity, ShareEntry entry) {
        refuse(activity, entry);
    }

    /**
     * The toast goes through the UI thread, so callers may share from any thread. A null activity
     * gets only the log line.
     */
    private void refuse(final Activity activity, ShareEntry entry) {
        // The entry appears through its toString.
        CLog.i(TAG, service + " share is not available: " + entry);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, service + " share is not available", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
