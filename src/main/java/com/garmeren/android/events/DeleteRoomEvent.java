package com.garmeren.android.events;

/**
 * The open chat room was deleted; its screen closes and the room list reloads.
 */
public class DeleteRoomEvent {
}
