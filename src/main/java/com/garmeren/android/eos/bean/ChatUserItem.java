package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to chat get_rooms and groupChat get_groups: {"result":[{"mate":"..."}]}, the
 * accounts (or groups) this account chats with.
 */
public class ChatUserItem {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * mate is the other chat account, or the group when the answer came from get_groups.
         */
        private String mate;

        public String getMate() {
            return mate;
        }
    }
}
