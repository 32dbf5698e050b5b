package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to random_key: a new key pair, {"privateKey":"5...","publicKey":"EOS..."}.
 */
public class Key {
    /**
     * The private key arrives as plain text, exactly as the SDK returns it.
     */
    private String privateKey;
    private String publicKey;

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
