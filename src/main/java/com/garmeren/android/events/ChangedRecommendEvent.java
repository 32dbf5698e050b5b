package com.garmeren.android.events;

/**
 * The user's recommended channels changed; the profile's own section reloads.
 */
public class ChangedRecommendEvent {
}
