package com.garmeren.android.common.push;

import android.content.Context;

import com.garmeren.android.common.PluginManager;

/**
 * Wraps the optional push plug-in; without one there is no push id and register/unregister do
 * nothing.
 */
public class PushProxy {
    private PushCore core;

    public PushProxy() {
        // Without a plug-in core stays null, and every method below checks for that.
        Object plugin = PluginManager.pluginPush();
        if (plugin != null) {
            // The cast throws if the plug-in does not implement PushCore.
            core = (PushCore) plugin;
        }
    }

    public String getPushId(Context context) {
        if (core != null) {
            return core.getPushId(context);
        }
        return null;
    }

    public void register(Context context) {
        if (core != null) {
            core.register(context);
        }
    }

    public void unregister(Context context) {
        if (core != null) {
            core.unregister(context);
        }
    }
}
