package com.garmeren.module.gram;

/**
 * The voice button of the gram comment bar was tapped.
 */
public class Gram1Event {
}
