package com.garmeren.android.events;

/**
 * A user joined (action 1) or left (action -1) the IRC channel. text is the IRC nick, accountId
 * the account parsed from it (0 when the nick holds none).
 */
public class IMJoinPartEvent {
    /**
     * Only 1 and -1 are used; the sign tells a join from a part.
     */
    public int action;
    public String text;
    public Long accountId;

    public IMJoinPartEvent(int action, String text, Long accountId) {
        this.action = action;
        this.text = text;
        this.accountId = accountId;
    }
}
