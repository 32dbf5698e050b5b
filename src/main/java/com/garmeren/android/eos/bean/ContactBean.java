package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to get_confirmed: {"result":{"confirms":["..."]}}, the confirmed contacts.
 */
public class ContactBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * These are the account names of confirmed contacts.
         */
        private List<String> confirms;

        public List<String> getConfirms() {
            return confirms;
        }
    }
}
