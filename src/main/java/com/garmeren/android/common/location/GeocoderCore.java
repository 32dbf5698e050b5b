package com.garmeren.android.common.location;

import android.content.Context;

/**
 * A geocoder plug-in loaded by PluginManager.pluginGeocoder. Callbacks may come on any thread.
 */
public interface GeocoderCore {
    void setContext(Context context);

    void searchGeoByAddress(String address, SearchGeoCallback callback);

    void searchAddressByGeo(double lat, double lng, SearchAddressCallback callback);

    void searchAddressByKey(String key, SearchGeoCallback callback);
}
