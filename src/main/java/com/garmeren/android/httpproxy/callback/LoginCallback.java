package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.User;

/**
 * Answer of sign-in and sign-up: the signed-in user (null on failure) with the names and picture
 * to fill a new profile with. pin is set when the server asks for one (ret 10).
 */
public abstract class LoginCallback extends BaseCallback {
    /**
     * Null by default, so it is only worth reading when ret is 10.
     */
    public String pin;

    public abstract void callback(User user, String firstName, String lastName, String iconUrl);
}
