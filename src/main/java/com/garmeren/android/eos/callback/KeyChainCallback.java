package com.garmeren.android.eos.callback;

import com.garmeren.android.eos.bean.Key;

/**
 * Answer of ChainUtil.getKey: a new random key pair.
 */
public interface KeyChainCallback {
    /**
     * Carries both halves, so whoever receives it holds the private key.
     */
    void callback(boolean success, Key key);
}
