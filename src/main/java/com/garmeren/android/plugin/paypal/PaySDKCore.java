package com.garmeren.android.plugin.paypal;

import com.garmeren.android.plugin.StandInPayCore;

/**
 * PayPal payment plug-in (PluginManager.PLUGINS_PAY). The PayPal SDK is not in this build, so this
 * stands in for it and answers every payment unpaid.
 */
public class PaySDKCore extends StandInPayCore {
    public PaySDKCore() {
        super("PayPal");
    }
}
