package com.garmeren.module.linglongcat.events;

/**
 * Posted when the user's points may have changed. isUpdatePoints true asks the action bars to
 * reload the points from the profile; false tells of a fish that went by without a catch.
 */
public class UpDateActionBarPoints {
    public boolean isUpdatePoints;

    public UpDateActionBarPoints(boolean isUpdatePoints) {
        this.isUpdatePoints = isUpdatePoints;
    }
}
