package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to the adrolling lists: {"result":[{"id":"..","balance":"..","owner":"..",
 * "data":"{\"Title\":..,\"Lat\":..,\"Log\":..,\"Points\":..}"}]}.
 */
public class AdsJsBean {
    /**
     * Each entry's data field is itself JSON text and has to be parsed a second time to get the
     * title, position and points.
     */
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String balance;
        private String owner;
        private String data;

        public String getId() {
            return id;
        }

        public String getBalance() {
            return balance;
        }

        public String getOwner() {
            return owner;
        }

        public String getData() {
            return data;
        }
    }
}
