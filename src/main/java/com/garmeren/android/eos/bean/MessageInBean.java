package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to relation get_inbox: {"result":{"receivemsgs":"[...]"}}, the received
 * messages as a JSON text of MessageInItemBean.
 */
public class MessageInBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * A JSON array packed inside a string; parse it again into MessageInItemBean entries.
         */
        private String receivemsgs;

        public String getReceivemsgs() {
            return receivemsgs;
        }
    }
}
