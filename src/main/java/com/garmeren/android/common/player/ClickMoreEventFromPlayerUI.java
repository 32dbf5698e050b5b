package com.garmeren.android.common.player;

/**
 * The player bar's more button.
 */
public class ClickMoreEventFromPlayerUI {
}
