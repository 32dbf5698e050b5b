package com.garmeren.android.eos.bean;

import java.util.List;

/**
 * The SDK's answer to social get_friends: {"result":["..."]}.
 */
public class FriendsBean {
    /**
     * A bare list of account names, with no wrapping object.
     */
    private List<String> result;

    public List<String> getResult() {
        return result;
    }
}
