package com.garmeren.android.events.broadcast;

/**
 * Back button of a page inside a multi-page screen: the screen goes back one page.
 */
public class BackBtnActionEvent {
}
