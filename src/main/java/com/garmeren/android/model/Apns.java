package com.garmeren.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * An Apple push payload ({"aps": {...}}) sent through SNS to the iOS side of a chat.
 */
public class Apns {
    /**
     * Gson writes field names as JSON keys, so this gives {"aps": {...}}.
     */
    private ApsBean aps;

    public ApsBean getAps() {
        return aps;
    }

    public void setAps(ApsBean aps) {
        this.aps = aps;
    }

    public static class ApsBean {
        private String alert;
        private String badge;
        private String sound;
        private String category;
        /**
         * The key contains a hyphen, so it is named here.
         */
        @SerializedName("mutable-content")
        private int mutablecontent;
        /**
         * The snake_case field names below are the keys as sent. The bean has only setters and is
         * built for sending.
         */
        private String from;
        private String account_id;
        private String image_url;
        private String video_url;

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setMutablecontent(int mutablecontent) {
            this.mutablecontent = mutablecontent;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setAccount_id(String account_id) {
            this.account_id = account_id;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public void setVideo_url(String video_url) {
            this.video_url = video_url;
        }
    }
}
