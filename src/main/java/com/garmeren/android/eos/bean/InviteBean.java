package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to get_apply: {"result":{"applies":["..."]}}, the invites this account has sent.
 */
public class InviteBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * The accounts this account has sent invites to.
         */
        private List<String> applies;

        public List<String> getApplies() {
            return applies;
        }
    }
}
