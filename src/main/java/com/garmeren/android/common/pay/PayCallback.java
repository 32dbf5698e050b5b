package com.garmeren.android.common.pay;

import android.os.Bundle;

/**
 * Result of a payment: ret 1 is paid, anything else is not paid and text says why.
 */
public interface PayCallback {
    /**
     * Only ret == 1 means paid; any other value, 0 included, means not paid.
     */
    void payCallback(int ret, String text, Bundle extra);
}
