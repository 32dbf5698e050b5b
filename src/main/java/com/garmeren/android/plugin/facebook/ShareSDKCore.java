package com.garmeren.android.plugin.facebook;

import com.garmeren.android.plugin.StandInShareCore;

/**
 * Facebook share plug-in (PluginManager.PLUGINS_SHARE). The Facebook SDK is not in this build, so this
 * stands in for it and posts nothing.
 */
public class ShareSDKCore extends StandInShareCore {
    public ShareSDKCore() {
        // This name appears in the log line and toast of this core.
        super("Facebook");
    }
}
