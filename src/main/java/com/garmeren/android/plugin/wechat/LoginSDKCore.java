package com.garmeren.android.plugin.wechat;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * WeChat sign-in plug-in (PluginManager.PLUGINS_LOGIN). The WeChat SDK is not in this build, so this
 * stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        super("WeChat");
    }
}
