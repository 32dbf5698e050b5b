package com.garmeren.android.model;

/**
 * One sign's fortune of the bundled fortune data.
 */
public class Fortune {
    /**
     * Fields are filled from the bundled data by name, one text per topic.
     */
    public String title;
    public String general;
    public String career;
    public String love;
    public String wellness;
}
