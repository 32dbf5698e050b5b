package com.garmeren.android.eos.bean;

/**
 * The SDK's answer to is_following / is_follower: {"result":true}.
 */
public class FollowStateBean {
    /**
     * A missing result reads as false.
     */
    private boolean result;

    public boolean isResult() {
        return result;
    }
}
