package com.garmeren.android.plugin.glocation;

import com.garmeren.android.plugin.SystemGeocoderCore;

/**
 * Google geocoder plug-in (PluginManager.pluginGeocoder). The Google geocoding SDK is not in this build,
 * so the platform's geocoder stands in for it.
 */
public class GeocoderSDKCore extends SystemGeocoderCore {
}
