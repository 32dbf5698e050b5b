package com.garmeren.android.eos.callback;

/**
 * Answer of ChainUtil.getIsSigned: the first account a public key controls, or the message that
 * tells why there is none.
 */
public interface SignConfirmCallback {
    /**
     * message is an account name when signed is true, and otherwise a reason to show.
     */
    void callback(boolean signed, String message);
}
