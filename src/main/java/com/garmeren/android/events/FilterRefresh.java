package com.garmeren.android.events;

/**
 * Cupid filter: gender (0 any, otherwise the originalid to match), an age range and a distance
 * (0 means any distance).
 */
public class FilterRefresh {
    public int gender;
    public int minAge;
    public int maxAge;
    public int distance;

    /**
     * The parameter order is gender, minAge, maxAge, distance; swapping the ints compiles
     * silently.
     */
    public FilterRefresh(int gender, int minAge, int maxAge, int distance) {
        this.gender = gender;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.distance = distance;
    }
}
