package com.garmeren.android.events;

/**
 * A sign-in request, handed to LoginActivity.whenLogined, which sends it as UserProxy.login. The
 * fields are those of the SignIn call: email (or the platform's open id, or "<public key>@cybchain"
 * for a chain key), password (or the key's signature), first and last name, fbid (the login type,
 * "12" for a chain key), hosturl (the avatar) and extra (the platform's extra data, or the chain
 * account name).
 */
public class LoginEvent {
    public String email;
    /**
     * The signature for a chain key; null for a platform SDK sign-in.
     */
    public String password;
    public String firstname;
    public String lastname;
    /**
     * Read as the login type for every kind of sign-in, not only a social one.
     */
    public String fbid;
    public String hosturl;
    public String extra;

    /**
     * Sign-in through a platform SDK: its open id, the nickname, the login type, the avatar URL and
     * the platform's extra data.
     */
    public LoginEvent(String email, String firstname, String fbid, String hosturl, String extra) {
        // password and lastname stay null: a platform sign-in passes neither.
        this.email = email;
        this.firstname = firstname;
        this.fbid = fbid;
        this.hosturl = hosturl;
        this.extra = extra;
    }

    /**
     * Sign-in with a chain key: "<public key>@cybchain", the signature, first and last name, the
     * login type "12" and the chain account name.
     */
    public LoginEvent(String email, String password, String firstname, String lastname, String fbid, String extra) {
        // hosturl stays null: a chain-key sign-in carries no avatar URL.
        this.email = email;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.fbid = fbid;
        this.extra = extra;
    }

    /**
     * The full form of the sign-in screen, in the order of the register form: email, password,
     * first and last name, nickname, sex, pin, channel, second email, fbid, avatar and extra. The
     * sign-in call sends the fields above; nickname, sex, pin, channel and the second email belong
     * to registration and are not sent.
     */
    public LoginEvent(String email, String password, String firstname, String lastname, String nickname, String sex,
                      String pin, String channel, String email2, String fbid, String hosturl, String extra) {
        // nickname, sex, pin, channel and email2 are accepted but dropped; no field holds them.
        this.email = email;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.fbid = fbid;
        this.hosturl = hosturl;
        this.extra = extra;
    }
}
