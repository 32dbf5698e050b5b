package com.garmeren.module.zodiac;

/**
 * NFCReadActivity read a tag: the account id and the password (or private key) stored on it, for
 * the screen that asked (fromFlag is the NFCReadActivity flag it was opened with).
 */
public class NFCTextEvent {
    /**
     * Lets a subscriber tell whether this read is the one its own screen asked for.
     */
    public int fromFlag;
    public String id;
    public String psw;

    public NFCTextEvent(int fromFlag, String id, String psw) {
        this.fromFlag = fromFlag;
        this.id = id;
        this.psw = psw;
    }
}
