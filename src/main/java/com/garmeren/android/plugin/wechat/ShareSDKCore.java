package com.garmeren.android.plugin.wechat;

import com.garmeren.android.plugin.StandInShareCore;

/**
 * WeChat share plug-in (PluginManager.PLUGINS_SHARE). The WeChat SDK is not in this build, so this
 * stands in for it and posts nothing.
 */
public class ShareSDKCore extends StandInShareCore {
    public ShareSDKCore() {
        super("WeChat");
    }
}
