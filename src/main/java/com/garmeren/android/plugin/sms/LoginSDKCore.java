package com.garmeren.android.plugin.sms;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * SMS sign-in plug-in (PluginManager.PLUGINS_LOGIN). The SMS SDK is not in this build, so this
 * stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        super("SMS");
    }
}
