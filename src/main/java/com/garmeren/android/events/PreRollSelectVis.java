package com.garmeren.android.events;

/**
 * The pre-roll shown in the picker's preview changed; url is the one now previewed.
 */
public class PreRollSelectVis {
    /**
     * Only the url travels, not the Chat it belongs to.
     */
    public String url;

    public PreRollSelectVis(String url) {
        this.url = url;
    }
}
