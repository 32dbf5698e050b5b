package com.garmeren.android.events;

/**
 * College filter: type (0 any), SAT range and distance. isSave tells the home list (saved
 * filter) from the map detail list (filter of the loaded events only).
 */
public class FilterCollegeRefresh {
    public int collegeType;
    /**
     * Nothing here orders or clamps the range, so senders pass the minimum first.
     */
    public int minSat;
    public int maxSat;
    public int distance;
    public boolean isSave;

    /**
     * Five positional ints and a flag; mixing up their order still compiles.
     */
    public FilterCollegeRefresh(int collegeType, int minSat, int maxSat, int distance, boolean isSave) {
        this.collegeType = collegeType;
        this.minSat = minSat;
        this.maxSat = maxSat;
        this.distance = distance;
        this.isSave = isSave;
    }
}
