package com.garmeren.android.plugin.glocation;

import com.garmeren.android.plugin.SystemLocationCore;

/**
 * Google location plug-in (PluginManager.pluginLocation). The Google location SDK is not in this build,
 * so the platform's location service stands in for it.
 */
public class LocationSDKCore extends SystemLocationCore {
}
