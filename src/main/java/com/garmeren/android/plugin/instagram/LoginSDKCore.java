package com.garmeren.android.plugin.instagram;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * Instagram sign-in plug-in (PluginManager.PLUGINS_LOGIN). The Instagram SDK is not in this build, so this
 * stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        super("Instagram");
    }
}
