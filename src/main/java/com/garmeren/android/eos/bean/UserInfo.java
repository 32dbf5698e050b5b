package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to get_key_accounts: {"result":{"account_names":["..."]}}.
 */
public class UserInfo {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * The accounts a public key controls; getIsSigned takes the first one.
         */
        private List<String> account_names;

        public List<String> getAccount_names() {
            return account_names;
        }
    }
}
