package com.garmeren.android.events;

/**
 * Asks the main screen to open a drawer: side 0 is the left one, 1 the right one. ownerHash is
 * the hash of the screen or channel that asked; extraLong or extraText name the menu to show.
 */
public class OpenDrawEvent {
    public int side;
    /**
     * Lets the drawer tell which screen or channel asked.
     */
    public int ownerHash;
    public Long extraLong;
    public String extraText;

    /**
     * Each constructor sets at most one of extraLong and extraText; the other stays null.
     */
    public OpenDrawEvent(int side, int ownerHash) {
        this.side = side;
        this.ownerHash = ownerHash;
    }

    public OpenDrawEvent(int side, int ownerHash, Long extraLong) {
        this(side, ownerHash);
        this.extraLong = extraLong;
    }

    public OpenDrawEvent(int side, int ownerHash, String extraText) {
        this(side, ownerHash);
        this.extraText = extraText;
    }
}
