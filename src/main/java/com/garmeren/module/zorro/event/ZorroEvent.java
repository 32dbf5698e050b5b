package com.garmeren.module.zorro.event;

/**
 * Play or stop a live audio item of a list. flag -1 plays through the list's MediaPlayer, other
 * flags through its video view; followID is the channel of the item (0 stops everything).
 */
public class ZorroEvent {
    public long id;
    public boolean isPlay;
    public String url;
    /**
     * -1 takes the MediaPlayer path; every other value takes the video view.
     */
    public int flag;
    public long followID;

    public ZorroEvent(long id, boolean isPlay, String url, int flag, long followID) {
        this.id = id;
        this.isPlay = isPlay;
        this.url = url;
        this.flag = flag;
        this.followID = followID;
    }
}
