package com.garmeren.android.plugin.twitter;

import com.garmeren.android.plugin.StandInShareCore;

/**
 * Twitter share plug-in (PluginManager.PLUGINS_SHARE). The Twitter SDK is not in this build, so this
 * stands in for it and posts nothing.
 */
public class ShareSDKCore extends StandInShareCore {
    public ShareSDKCore() {
        super("Twitter");
    }
}
