package com.garmeren.android.common.location;

/**
 * One place: a fix from the location plug-in or a geocoder answer. address is the readable
 * address, or null when the geocoder found none.
 */
public class GpsLocation {
    public double lat;
    public double lng;
    public String address;

    public GpsLocation() {
    }

    public GpsLocation(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    @Override
    public String toString() {
        // Prints "lat,lng", adding a space and the address only when there is one, e.g. "1.5,2.5
        // Main St".
        return lat + "," + lng + (address == null ? "" : " " + address);
    }
}
