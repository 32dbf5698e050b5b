package com.garmeren.android.eos.callback;

import java.util.List;

/**
 * Answer of ChainUtil.getKeyAccounts: the chain accounts that a public key controls.
 */
public interface KeyAccountCallback {
    /**
     * The accounts come in the order the chain gives them, and getIsSigned uses the first.
     */
    void callback(boolean success, List<String> accounts);
}
