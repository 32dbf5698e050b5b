package com.garmeren.android.plugin.alocation;

import com.garmeren.android.plugin.SystemGeocoderCore;

/**
 * AMap geocoder plug-in (PluginManager.pluginGeocoder). The AMap geocoding SDK is not in this build,
 * so the platform's geocoder stands in for it.
 */
public class GeocoderSDKCore extends SystemGeocoderCore {
}
