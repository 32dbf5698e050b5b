package com.garmeren.android.common.ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * An ads plug-in loaded by PluginManager.pluginAds. style 0 is a banner, 1 a medium rectangle,
 * anything else a smart banner.
 */
public interface AdsCore {
    void insertAds(Context context, ViewGroup container, int style);

    void destroy();
}
