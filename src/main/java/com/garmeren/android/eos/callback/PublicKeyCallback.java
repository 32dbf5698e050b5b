package com.garmeren.android.eos.callback;

/**
 * Answer of ChainUtil.getPublicKey: the public key of a private key, or the error text.
 */
public interface PublicKeyCallback {
    /**
     * On failure publicKey holds error text, so check success before treating it as a key.
     */
    void callback(boolean success, String publicKey);
}
