package com.garmeren.android.plugin.wechat;

import com.garmeren.android.plugin.StandInPayCore;

/**
 * WeChat payment plug-in (PluginManager.PLUGINS_PAY). The WeChat SDK is not in this build, so this
 * stands in for it and answers every payment unpaid.
 */
public class PaySDKCore extends StandInPayCore {
    public PaySDKCore() {
        super("WeChat");
    }
}
