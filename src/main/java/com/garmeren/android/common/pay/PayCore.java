package com.garmeren.android.common.pay;

import android.app.Activity;
import android.content.Intent;

/**
 * A payment plug-in loaded by PluginManager.pluginPay.
 */
public interface PayCore {
    boolean beInstalled(Activity activity);

    void pay(Activity activity, PayEntry entry, PayCallback callback);

    /**
     * Activity results must be forwarded here so the plug-in can finish a payment it started.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void destroy();
}
