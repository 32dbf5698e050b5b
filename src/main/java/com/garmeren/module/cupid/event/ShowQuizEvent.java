package com.garmeren.module.cupid.event;

/**
 * Asks the container to show its quiz cards again.
 */
public class ShowQuizEvent {
}
