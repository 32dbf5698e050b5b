package com.garmeren.android.common.location;

import android.content.Context;

/**
 * A location plug-in loaded by PluginManager.pluginLocation, driven by LocationProxy's thread:
 * begin asks for a fix (quick: a cached or network fix is good enough), the fix goes to the
 * listener given to init, stop ends the request, destroy releases the plug-in.
 */
public interface LocationCore {
    /**
     * Called before begin; every fix that begin asks for reaches this listener.
     */
    void init(Context context, OnLocationChangedListener listener);

    void begin(boolean quick);

    /**
     * Ends only the current request; begin may follow again, which is not so after destroy.
     */
    void stop();

    void destroy();
}
