package com.garmeren.android.events;

/**
 * The app's language was switched; open screens close or rebuild in the new one.
 */
public class SwitchLanguageEvent {
}
