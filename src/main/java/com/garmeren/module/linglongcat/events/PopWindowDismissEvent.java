package com.garmeren.module.linglongcat.events;

/**
 * A tile was tapped outside an open popup; the holder that shows the popup closes it.
 */
public class PopWindowDismissEvent {
}
