package com.garmeren.android.common.push;

import android.content.Context;

/**
 * A push plug-in loaded by PluginManager.pluginPush. getPushId is the id the push service gave
 * this device, or null before register has been answered.
 */
public interface PushCore {
    String getPushId(Context context);

    /**
     * The id from getPushId exists only after the service has answered.
     */
    void register(Context context);

    void unregister(Context context);
}
