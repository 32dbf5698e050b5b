package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to social get_following: {"result":{"follows":["..."]}}, the accounts the one asked about follows.
 */
public class FollowingBean {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * The key is follows, while FollowerBean uses followings for the other direction.
         */
        private List<String> follows;

        public List<String> getFollows() {
            return follows;
        }
    }
}
