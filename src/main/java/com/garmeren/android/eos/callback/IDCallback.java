package com.garmeren.android.eos.callback;

/**
 * Answer of ChainUtil.getAccountID: the app account id and the name that a chain account is
 * registered under in a contract (empty when it is not registered, null on a chain error).
 */
public interface IDCallback {
    /**
     * Test name for null before testing it for empty: null means a chain error, empty means not
     * registered.
     */
    void callback(boolean success, String accountID, String name);
}
