package com.garmeren.android.common.player;

/**
 * The player bar's full-screen button: the player turns to landscape.
 */
public class FullScreenEventFromPlayerUI {
}
