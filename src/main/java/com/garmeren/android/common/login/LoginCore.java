package com.garmeren.android.common.login;

import android.app.Activity;
import android.content.Intent;

/**
 * A sign-in plug-in loaded by PluginManager.pluginLogin; LoginProxy keeps the last one used so
 * the activity result reaches it.
 */
public interface LoginCore {
    void login(Activity activity, LoginCallback callback);

    void logout(Activity activity);

    void authorize(Activity activity, LoginCallback callback);

    /**
     * The activity must forward its result here, or a sign-in waiting on it never finishes.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
