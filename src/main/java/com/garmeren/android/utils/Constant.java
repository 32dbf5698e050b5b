package com.garmeren.android.utils;

/**
 * Times in milliseconds, and the values of the video quality choice.
 */
public class Constant {
    /**
     * The L makes the product a long: 300000 ms.
     */
    public static final long FIVE_MINUTES = 5 * 60 * 1000L;
    public static final long TIME_ONE_DAY = 24 * 60 * 60 * 1000L;
    /**
     * How long a cached list or item stays fresh.
     */
    public static final Long EXPIRE_TIME_DISCOVER = 10 * 60 * 1000L;
    /**
     * Compression factors of the video quality choice, low, medium and high, in the order of the
     * names in R.array.video_quality_names.
     */
    public static final String[] VIDEO_QUALITY_VALUES = new String[]{"0.5", "0.75", "1.0"};
}
