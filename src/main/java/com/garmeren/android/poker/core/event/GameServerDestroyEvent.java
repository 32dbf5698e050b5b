/*
 * An empty marker type that carries no fields, only its type.
 */
package com.garmeren.android.poker.core.event;

public class GameServerDestroyEvent {
}
