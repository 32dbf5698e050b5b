package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to social search_user: {"result":[{"name":"..","uri":"<account id>","referredby":".."}]}.
 */
public class UsersBean {
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String name;
        /**
         * uri holds the app account id, not a link.
         */
        private String uri;
        /**
         * The account that referred this user, as the answer gives it.
         */
        private String referredby;

        public String getName() {
            return name;
        }

        public String getUri() {
            return uri;
        }

        public String getReferredby() {
            return referredby;
        }
    }
}
