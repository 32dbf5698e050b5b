package com.garmeren.android.events;

/**
 * A sign-up form was sent: the fields UserProxy.regitster takes. pin is set when the server asked
 * for one and the user typed it.
 */
public class RegisterEvent {
    public String email;
    public String password;
    public String firstname;
    public String lastname;
    public String nickname;
    public String sex;
    public String pin;
    public String channel;
    public String email2;
    public String fbid;
    public String hosturl;

    /**
     * Only these five are set here. sex, pin, channel, email2, fbid and hosturl start null, and
     * senders fill them.
     */
    public RegisterEvent(String email, String password, String firstname, String lastname, String nickname) {
        this.email = email;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.nickname = nickname;
    }
}
