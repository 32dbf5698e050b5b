package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to social get_follower: {"result":{"followings":["..."]}}, the accounts that follow the one asked about.
 */
public class FollowerBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * The key is followings even here, where the list holds the followers.
         */
        private List<String> followings;

        public List<String> getFollowings() {
            return followings;
        }
    }
}
