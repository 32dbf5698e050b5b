package com.garmeren.android.eos.callback;

import com.garmeren.android.eos.bean.Sign;

/**
 * Answer of ChainUtil.sign: the signature that proves the key to the sign-in server.
 */
public interface SignChainCallback {
    /**
     * Carries only the signature; the server also needs the account name that was signed.
     */
    void callback(boolean success, Sign sign);
}
