package com.garmeren.android.plugin.getui;

import android.content.Context;

import com.garmeren.android.common.push.PushCore;
import com.garmeren.android.utils.CLog;

/**
 * Getui push plug-in (PluginManager.pluginPush). The Getui SDK is not in this build, so this
 * stands in for it: the device never gets a push id and registering does nothing.
 */
public class PushSDKCore implements PushCore {
    private static final String TAG = "GetuiPushCore";

    @Override
    public String getPushId(Context context) {
        // Always null: this device never has a push id.
        return null;
    }

    @Override
    public void register(Context context) {
        // Only logs; nothing registers, so unregister has nothing to undo.
        CLog.i(TAG, "push service is not available");
    }

    @Override
    public void unregister(Context context) {
    }
}
