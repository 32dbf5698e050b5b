package com.garmeren.android.plugin.linkedin;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * LinkedIn sign-in plug-in (PluginManager.PLUGINS_LOGIN). The LinkedIn SDK is not in this build, so this
 * stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        super("LinkedIn");
    }
}
