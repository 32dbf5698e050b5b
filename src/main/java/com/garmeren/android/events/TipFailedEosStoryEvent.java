package com.garmeren.android.events;

/**
 * Posting a chain story failed: who posted it, the story contract, the text and the media url,
 * so the profile list can show it as a failed row to resend.
 */
public class TipFailedEosStoryEvent {
    public String accountName;
    /**
     * Kept so that a resend targets the same contract.
     */
    public String onChain;
    public String message;
    public String url;

    /**
     * Four strings: account, contract, text, url. Swapping them still compiles silently.
     */
    public TipFailedEosStoryEvent(String accountName, String onChain, String message, String url) {
        this.accountName = accountName;
        this.onChain = onChain;
        this.message = message;
        this.url = url;
    }
}
