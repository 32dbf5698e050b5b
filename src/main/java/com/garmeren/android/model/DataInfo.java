package com.garmeren.android.model;

/**
 * Answer of the sign-in service's token check: data is the approved (encrypted) key, empty until
 * the other device approves.
 */
public class DataInfo {
    /**
     * This is filled only by parsing; there is no setter.
     */
    private String data;

    public String getData() {
        return data;
    }
}
