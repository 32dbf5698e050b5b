package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to get_pending: {"result":{"pendings":["..."]}}, the invites waiting for this account.
 */
public class PendingsBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * The accounts whose invites are waiting for this account.
         */
        private List<String> pendings;

        public List<String> getPendings() {
            return pendings;
        }
    }
}
