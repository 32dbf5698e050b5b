package com.garmeren.android.plugin.alocation;

import com.garmeren.android.plugin.SystemLocationCore;

/**
 * AMap location plug-in (PluginManager.pluginLocation). The AMap location SDK is not in this build,
 * so the platform's location service stands in for it.
 */
public class LocationSDKCore extends SystemLocationCore {
}
