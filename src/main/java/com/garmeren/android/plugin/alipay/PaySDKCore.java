package com.garmeren.android.plugin.alipay;

import com.garmeren.android.plugin.StandInPayCore;

/**
 * Alipay payment plug-in (PluginManager.PLUGINS_PAY). The Alipay SDK is not in this build, so this
 * stands in for it and answers every payment unpaid.
 */
public class PaySDKCore extends StandInPayCore {
    public PaySDKCore() {
        // This name appears in every log line and message of this core.
        super("Alipay");
    }
}
