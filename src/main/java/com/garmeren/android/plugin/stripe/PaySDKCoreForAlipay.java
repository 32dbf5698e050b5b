package com.garmeren.android.plugin.stripe;

import com.garmeren.android.plugin.StandInPayCore;

/**
 * Stripe-with-Alipay payment plug-in (PluginManager.PLUGIN_PAY_STRIPE_FOR_ALIPAY). The Stripe SDK
 * is not in this build, so this stands in for it and answers every payment unpaid.
 */
public class PaySDKCoreForAlipay extends StandInPayCore {
    public PaySDKCoreForAlipay() {
        super("Stripe Alipay");
    }
}
