package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to story get_post: one post, {"result":{"id":"..","owner":"..",...}} (the
 * fields of StoryBean's entries).
 */
public class OriginalStoryBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String owner;
        private String refid;
        private long channelid;
        private String msg;
        private String uri;

        public String getId() {
            return id;
        }

        public String getOwner() {
            return owner;
        }

        public String getRefid() {
            return refid;
        }

        public long getChannelid() {
            return channelid;
        }

        public String getMsg() {
            return msg;
        }

        public String getUri() {
            return uri;
        }
    }
}
