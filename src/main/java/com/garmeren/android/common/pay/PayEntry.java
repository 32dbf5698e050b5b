package com.garmeren.android.common.pay;

import android.os.Bundle;

/**
 * One payment request. plugin is set by PayProxy.pay to the PluginManager.PLUGIN_PAY_* id used.
 */
public class PayEntry {
    /**
     * PayProxy.pay overwrites this, so a value the caller sets here is lost.
     */
    public int plugin;
    public String orderID;
    public String productID;
    public String description;
    public String currency;
    public float amount;
    /**
     * Plug-in specific values, e.g. "stripe_account_id" for the Stripe plug-ins.
     */
    public Bundle extra;
}
