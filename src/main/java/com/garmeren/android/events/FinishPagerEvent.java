package com.garmeren.android.events;

/**
 * Closes the item pager.
 */
public class FinishPagerEvent {
}
