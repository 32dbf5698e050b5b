package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to chat get_room_messages: {"result":[{"id":"..","from":"..","msg":"..","ctime":1700000000}]}.
 */
public class ChatRoomMessage {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String from;
        private String msg;
        /**
         * ctime is a primitive, so an entry without it reads as 0 rather than null.
         */
        private long ctime;

        public String getId() {
            return id;
        }

        public String getFrom() {
            return from;
        }

        public String getMsg() {
            return msg;
        }

        public long getCtime() {
            return ctime;
        }
    }
}
