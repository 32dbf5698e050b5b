package com.garmeren.android.events;

/**
 * Asks the home pager to go back to its first page (posted by a "back" action command or the
 * profile head when the screen sits inside MainActivity).
 */
public class BackToHomePager {
}
