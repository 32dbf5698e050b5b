package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to pvk_to_puk: {"puk":"EOS..."}.
 */
public class PublicKey {
    /**
     * A top-level key with no result wrapper, unlike the other answers.
     */
    private String puk;

    public String getPuk() {
        return puk;
    }
}
