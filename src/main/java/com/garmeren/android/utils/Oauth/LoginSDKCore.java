package com.garmeren.android.utils.Oauth;

import com.garmeren.android.plugin.StandInLoginCore;

/**
 * OAuth sign-in plug-in (PluginManager.PLUGIN_TOOLLOTS). The OAuth provider's SDK is not in this
 * build, so this stands in for it and refuses every sign-in.
 */
public class LoginSDKCore extends StandInLoginCore {
    public LoginSDKCore() {
        // The provider's label handed to StandInLoginCore; this class keeps no other state.
        super("OAuth");
    }
}
