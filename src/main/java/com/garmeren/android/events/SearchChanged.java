package com.garmeren.android.events;

/**
 * The search text of the tab tabId changed.
 */
public class SearchChanged {
    /**
     * tabId lets each tab act only on its own search text.
     */
    public Long tabId;
    public String text;

    public SearchChanged(Long tabId, String text) {
        this.tabId = tabId;
        this.text = text;
    }
}
