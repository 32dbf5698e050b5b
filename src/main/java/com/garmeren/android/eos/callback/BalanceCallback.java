package com.garmeren.android.eos.callback;

import java.util.List;

/**
 * Answer of ChainUtil.getBalance: the account's balances, such as "1.0000 EOS".
 */
public interface BalanceCallback {
    /**
     * Each balance is text with its symbol and must be parsed before doing arithmetic.
     */
    void callback(boolean success, List<String> balances);
}
