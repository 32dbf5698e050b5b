package com.garmeren.android.plugin.gmap;

import com.garmeren.android.plugin.StandInMapController;

/**
 * Google map plug-in (PluginManager.pluginMap). The Google map SDK is not in this build, so a plain
 * panel that places the points stands in for it.
 */
public class GoogleMapController extends StandInMapController {
}
