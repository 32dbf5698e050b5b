/*
 * Forwards geocoding requests to the plugin PluginManager picks, giving it the context first;
 * without the plugin each search returns without invoking its callback.
 */
package com.garmeren.android.common.location;

import android.content.Context;

import com.garmeren.android.common.PluginManager;

public class GeocoderProxy {
    private GeocoderCore core;

    public GeocoderProxy(Context context) {
        init(context);
    }

    /**
     * Can be called again to reload; if loading returns null, any earlier core is kept.
     */
    public void init(Context context) {
        Object plugin = PluginManager.pluginGeocoder();
        if (plugin != null) {
            core = (GeocoderCore) plugin;
            core.setContext(context);
        }
    }

    public void searchGeoByAddress(String address, final SearchGeoCallback callback) {
        if (core != null) {
            core.searchGeoByAddress(address, callback);
        }
    }

    public void searchAddressByGeo(double lat, double lng, final SearchAddressCallback callback) {
        if (core != null) {
            core.searchAddressByGeo(lat, lng, callback);
        }
    }
    public void searchAddressByKey(String key,SearchGeoCallback callback){
        if (core != null) {
            core.searchAddressByKey(key,callback);
        }
    }
}
