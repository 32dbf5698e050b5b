package com.garmeren.android.eos.callback;

/**
 * Answer carrying one text: the raw account JSON of ChainUtil.getProfile (or the error text), or
 * the value a LoginProxy token call returns.
 */
public interface ProfileChainCallback {
    /**
     * msg is JSON on success and error text on failure, so parse it only when success is true.
     */
    void callback(boolean success, String msg);
}
