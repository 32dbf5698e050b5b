package com.garmeren.module.ibaa;

/**
 * A news card asks its news screen to close.
 */
public class FinshEvent {
}
