/*
 * Forwards install checks, payments, activity results and teardown to a PayCore plugin that
 * PluginManager supplies by number. The plugin from the latest successful lookup is kept in
 * payCore, which onActivityResult and destroy then use.
 */
package com.garmeren.android.common.pay;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.PluginManager;

public class PayProxy {
    private PayCore payCore;

    /**
     * Only plugin 1 is checked through its plugin, and it reports false when none is found; any
     * other number returns true with no lookup.
     */
    public boolean beInstalled(int plugin, Activity activity) {
        if (plugin == 1) {
            Object object = PluginManager.pluginPay(plugin);
            if (object != null) {
                payCore = (PayCore) object;
                return payCore.beInstalled(activity);
            }
            return false;
        }
        return true;
    }

    public void pay(int plugin, Activity activity, PayEntry payEntry, PayCallback callback) {
        // The plugin number is written into payEntry before the lookup, so the entry is changed
        // even when no plugin is found.
        payEntry.plugin = plugin;
        Object object = PluginManager.pluginPay(plugin);
        if (object != null) {
            payCore = (PayCore) object;
            payCore.pay(activity, payEntry, callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (payCore != null) {
            payCore.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void destroy() {
        if (payCore != null) {
            payCore.destroy();
        }
    }

}
