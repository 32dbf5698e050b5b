package com.garmeren.android.model;

/**
 * Answer of the sign-in service's QR request: the token to poll with.
 */
public class TokenInfo {
    /**
     * There is no setter, so only a deserialized answer fills this; otherwise it is null.
     */
    private String token;

    public String getToken() {
        return token;
    }
}
