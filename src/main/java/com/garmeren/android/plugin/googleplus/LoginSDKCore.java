package com.garmeren.android.plugin.googleplus;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * Google sign-in plug-in (PluginManager.PLUGINS_LOGIN). The Google SDK is not in this build, so this
 * stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        super("Google");
    }
}
