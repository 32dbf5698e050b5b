package com.garmeren.android.events;

/**
 * A user quit the IRC server. text is the IRC nick, accountId the account parsed from it.
 */
public class IMQuitEvent {
    public String text;
    /**
     * A quit is server-wide, unlike IMJoinPartEvent, which is per channel.
     */
    public Long accountId;

    public IMQuitEvent(String text, Long accountId) {
        this.text = text;
        this.accountId = accountId;
    }
}
