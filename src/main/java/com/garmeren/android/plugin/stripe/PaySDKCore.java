package com.garmeren.android.plugin.stripe;

import com.garmeren.android.plugin.StandInPayCore;

/**
 * Stripe payment plug-in (PluginManager.PLUGINS_PAY). The Stripe SDK is not in this build, so this
 * stands in for it and answers every payment unpaid.
 */
public class PaySDKCore extends StandInPayCore {
    public PaySDKCore() {
        super("Stripe");
    }
}
