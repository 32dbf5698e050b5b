package com.garmeren.android.widget.maintab;

/**
 * One entry of the bottom tab bar: a title and an icon for a channel, or the centre action button.
 */
public interface CustomTabEntity {
    String getTabTitle();

    /**
     * A drawable resource id. For the action entry, 0 means no icon, leaving it to
     * setActionIcon().
     */
    int getTabIcon();

    /**
     * What the tab stands for (the channel's Event), handed to the listener.
     */
    Object getTabData();

    /**
     * True for the centre action button, which is no tab of its own.
     */
    boolean isAction();
}
