package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to relation get_outbox: {"result":{"sendmsgs":"[...]"}}, the sent messages as a
 * JSON text of MessageOutItemBean.
 */
public class MessageOutBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * A JSON array packed inside a string; parse it again into MessageOutItemBean entries.
         */
        private String sendmsgs;

        public String getSendmsgs() {
            return sendmsgs;
        }
    }
}
