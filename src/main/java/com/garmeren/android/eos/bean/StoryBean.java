package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to the story lists (get_posts, get_posts_by_ref, get_latest_posts,
 * get_favorites): {"result":[{"id":"..","owner":"..","refid":"0","channelid":1,"msg":"..","uri":".."}]}.
 * refid is the post a comment answers ("0" for none); msg is a text or an EosHotNewsBean JSON.
 */
public class StoryBean {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String owner;
        /**
         * "0" marks a top-level post. Compare it as text, because the field is a String.
         */
        private String refid;
        /**
         * A primitive, so a missing channel reads as 0.
         */
        private long channelid;
        /**
         * msg may be plain text or EosHotNewsBean JSON, so code reading it has to accept both.
         */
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
