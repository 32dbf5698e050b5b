package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to messaging get_inbox: {"result":[{"msgid":"..","from":"..","msgs":".."}]}.
 */
public class FollowMessageInBean {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String msgid;
        private String from;
        /**
         * msgs is the body as stored on the chain. Mail bodies are kept as EosHotNewsBean JSON and
         * need a second parse.
         */
        private String msgs;

        public String getMsgid() {
            return msgid;
        }

        public String getFrom() {
            return from;
        }

        public String getMsgs() {
            return msgs;
        }
    }
}
