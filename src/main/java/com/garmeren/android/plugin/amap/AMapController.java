package com.garmeren.android.plugin.amap;

import com.garmeren.android.plugin.StandInMapController;

/**
 * AMap map plug-in (PluginManager.pluginMap). The AMap map SDK is not in this build, so a plain
 * panel that places the points stands in for it.
 */
public class AMapController extends StandInMapController {
}
