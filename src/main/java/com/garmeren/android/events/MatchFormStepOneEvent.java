package com.garmeren.android.events;

/**
 * Match form, step one done: title, players and the local path of the cover picture.
 */
public class MatchFormStepOneEvent {
    public String title;
    public String player;
    /**
     * A local file path, not an uploaded URL; player holds all players in one string.
     */
    public String cover;

    public MatchFormStepOneEvent(String title, String player, String cover) {
        this.title = title;
        this.player = player;
        this.cover = cover;
    }
}
