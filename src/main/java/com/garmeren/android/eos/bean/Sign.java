package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to sign: {"signature":"SIG_K1_..."}, the account name signed with its key,
 * which the sign-in server checks against the public key.
 */
public class Sign {
    /**
     * The server checks this value against the public key, not the app.
     */
    private String signature;

    public String getSignature() {
        return signature;
    }
}
