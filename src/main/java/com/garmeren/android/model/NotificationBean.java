/*
 * Holds one notification string per key, with plain getters and setters and no checks.
 */
package com.garmeren.android.model;

import com.google.gson.annotations.SerializedName;

public class NotificationBean {

    /**
     * default is a Java keyword, so Gson's SerializedName maps the JSON key "default" onto
     * defaultX.
     */
    @SerializedName("default")
    private String defaultX;
    private String APNS;
    private String APNS_SANDBOX;
    private String BAIDU;

    public String getAPNS_SANDBOX() {
        return APNS_SANDBOX;
    }

    public void setAPNS_SANDBOX(String APNS_SANDBOX) {
        this.APNS_SANDBOX = APNS_SANDBOX;
    }

    public String getDefaultX() {
        return defaultX;
    }

    public void setDefaultX(String defaultX) {
        this.defaultX = defaultX;
    }

    public String getAPNS() {
        return APNS;
    }

    public void setAPNS(String APNS) {
        this.APNS = APNS;
    }

    public String getBAIDU() {
        return BAIDU;
    }

    public void setBAIDU(String BAIDU) {
        this.BAIDU = BAIDU;
    }

}
