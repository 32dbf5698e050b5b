package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to get_chain_info: {"result":{"chain_id":"..."}}.
 */
public class ChainInfo {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * Named with an underscore to match the JSON key chain_id.
         */
        private String chain_id;

        public String getChain_id() {
            return chain_id;
        }
    }
}
