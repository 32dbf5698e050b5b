package com.garmeren.android.plugin.twitter;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * Twitter sign-in plug-in (PluginManager.PLUGINS_LOGIN). The Twitter SDK is not in this build, so this
 * stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        super("Twitter");
    }
}
