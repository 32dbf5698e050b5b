package com.garmeren.android.common.player;

/**
 * The player bar's share button.
 */
public class ClickShareEventFromPlayerUI {
}
