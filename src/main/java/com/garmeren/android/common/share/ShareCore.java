package com.garmeren.android.common.share;

import android.app.Activity;

/**
 * A share plug-in loaded by PluginManager.pluginShare. sendShare opens the service's own share
 * screen; sendSilent posts at once with a stored sign-in.
 */
public interface ShareCore {
    void sendShare(Activity activity, ShareEntry entry);

    /**
     * No share screen opens, so the user cannot edit the post first.
     */
    void sendSilent(Activity activity, ShareEntry entry);
}
