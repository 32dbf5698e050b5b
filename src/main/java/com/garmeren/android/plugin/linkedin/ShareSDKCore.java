package com.garmeren.android.plugin.linkedin;

import com.garmeren.android.plugin.StandInShareCore;

/**
 * LinkedIn share plug-in (PluginManager.PLUGINS_SHARE). The LinkedIn SDK is not in this build, so this
 * stands in for it and posts nothing.
 */
public class ShareSDKCore extends StandInShareCore {
    public ShareSDKCore() {
        super("LinkedIn");
    }
}
