package com.garmeren.android.common.player;

/**
 * The player bar's close button.
 */
public class ClickCloseEventFromPlayerUI {
}
