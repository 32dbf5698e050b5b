package com.garmeren.android.utils;

/**
 * A place and its geohash (base 32, 12 characters), both ways.
 */
public class Geohash {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int PRECISION = 12;

    private final double lat;
    private final double lng;

    public Geohash(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * Bits alternate from longitude on, each halving its range; five bits make one character, so
     * 12 characters hold 60 bits.
     */
    public String getGeoHashBase32() {
        double[] latRange = {-90.0, 90.0};
        double[] lngRange = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < PRECISION) {
            double[] range = even ? lngRange : latRange;
            double value = even ? lng : lat;
            double mid = (range[0] + range[1]) / 2;
            // A value exactly on the middle falls in the upper half.
            if (value >= mid) {
                // The first of each five bits becomes the highest.
                ch |= 1 << (4 - bit);
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (bit < 4) {
                bit++;
            } else {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /**
     * The middle of the cell a geohash names.
     */
    public Geohash getLocation(String geohash) {
        double[] latRange = {-90.0, 90.0};
        double[] lngRange = {-180.0, 180.0};
        boolean even = true;
        for (int i = 0; i < geohash.length(); i++) {
            // Letters are read in either case; decoding stops at the first character outside the
            // alphabet and keeps the cell found so far.
            int cd = BASE32.indexOf(Character.toLowerCase(geohash.charAt(i)));
            if (cd < 0) {
                break;
            }
            for (int mask = 16; mask > 0; mask >>= 1) {
                double[] range = even ? lngRange : latRange;
                double mid = (range[0] + range[1]) / 2;
                if ((cd & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                even = !even;
            }
        }
        // An empty geohash gives the whole world's middle, 0, 0.
        return new Geohash((latRange[0] + latRange[1]) / 2, (lngRange[0] + lngRange[1]) / 2);
    }
}
