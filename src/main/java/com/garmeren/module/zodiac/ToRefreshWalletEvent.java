package com.garmeren.module.zodiac;

/**
 * A transfer of the token named title went through; the wallet reloads its balances.
 */
public class ToRefreshWalletEvent {
    /**
     * Names the token sent. WalletFragment reloads every balance, whatever the title.
     */
    public String title;

    public ToRefreshWalletEvent(String title) {
        this.title = title;
    }
}
