package com.garmeren.android.plugin.googlepay;

import com.garmeren.android.plugin.StandInPayCore;

/**
 * GooglePay payment plug-in (PluginManager.PLUGINS_PAY). The GooglePay SDK is not in this build, so this
 * stands in for it and answers every payment unpaid.
 */
public class PaySDKCore extends StandInPayCore {
    public PaySDKCore() {
        super("GooglePay");
    }
}
