package com.garmeren.android.plugin.facebook;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * Facebook sign-in plug-in (PluginManager.PLUGINS_LOGIN). The Facebook SDK is not in this build, so this
 * stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        // This name appears in every log line and refusal of this core.
        super("Facebook");
    }
}
