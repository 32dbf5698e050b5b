package com.garmeren.android.events;

/**
 * Sign-in is finished (or a step after it, such as the free zodiac claim): LoginActivity moves on
 * to the home screen. checkFlag is the step LoginActivity's delayHandler runs next; 1 runs the
 * zodiac claim check, any other value only the optional wallet step.
 */
public class GoHomeEvent {
    public int checkFlag;

    /**
     * Pass 1 to run the zodiac claim check; any other value skips it.
     */
    public GoHomeEvent(int checkFlag) {
        this.checkFlag = checkFlag;
    }
}
