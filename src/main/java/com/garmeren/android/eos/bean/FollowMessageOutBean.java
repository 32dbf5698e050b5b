package com.garmeren.android.eos.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * The SDK's answer to messaging get_outbox: {"result":[{"msgid":"..","to":["a","b"],"msgs":".."}]}.
 */
public class FollowMessageOutBean {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String msgid;
        /**
         * A list of recipients, unlike the single from of the inbox.
         */
        private List<String> to;
        private String msgs;

        public String getMsgid() {
            return msgid;
        }

        public List<String> getTo() {
            return to;
        }

        public String getMsgs() {
            return msgs;
        }

        /**
         * The recipients as one text, "a,b", the form the send call takes them in.
         */
        public String listToString(List<String> list) {
            // This reads the argument, not the field to. ["a","b"] gives "a,b", while null or an
            // empty list gives "".
            return list == null ? "" : TextUtils.join(",", list);
        }
    }
}
