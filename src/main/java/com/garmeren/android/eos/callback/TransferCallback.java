package com.garmeren.android.eos.callback;

/**
 * Answer of a token transfer (ChainUtil.transferEos).
 */
public interface TransferCallback {
    /**
     * false covers any failure, and no reason is passed on.
     */
    void callback(boolean success);
}
