package com.garmeren.android.events.broadcast;

/**
 * The start form of a broadcast was sent: its title, cover, shop link, camera filter, record mode
 * (0 video, 1 audio), whether viewers may comment and download, whether it shows its place, is
 * private, and is live only (no replay kept). point, cashpoint (price to watch), content
 * (description), passcode and quality (bitrate weight, 0 keeps the default) are set after.
 */
public class StartBroadcastEvent {
    public String title;
    public String coverPath;
    public String shopUrl;
    public int filter;
    public int recordMode;
    public boolean canComment;
    public boolean canDownload;
    public boolean withLocation;
    public boolean isPrivate;
    public boolean isLive;

    /**
     * These five start null or 0; the sender sets them after construction.
     */
    public String point;
    public String cashpoint;
    public String content;
    public String passcode;
    /**
     * 0 keeps the default bitrate, and a float field that is never set starts at 0.
     */
    public float quality;

    /**
     * Ten positional values, six of them booleans; a swapped pair still compiles.
     */
    public StartBroadcastEvent(String title, String coverPath, String shopUrl, int filter, int recordMode, boolean canComment,
                               boolean canDownload, boolean withLocation, boolean isPrivate, boolean isLive) {
        this.title = title;
        this.coverPath = coverPath;
        this.shopUrl = shopUrl;
        this.filter = filter;
        this.recordMode = recordMode;
        this.canComment = canComment;
        this.canDownload = canDownload;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
        this.isLive = isLive;
    }
}
