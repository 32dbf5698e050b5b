package com.garmeren.android.events;

/**
 * The first valid location of this run has been stored in AppConfiguration (lat, lng).
 */
public class LocationInitialEvent {
}
