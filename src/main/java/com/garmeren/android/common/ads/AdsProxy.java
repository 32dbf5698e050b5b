/*
 * Forwards ad calls to the ads plugin loaded by reflection in the constructor; when that class is
 * missing, core stays null and every call does nothing.
 */
package com.garmeren.android.common.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.garmeren.android.common.PluginManager;

public class AdsProxy {
    private AdsCore core;

    public AdsProxy() {
        Object plugin = PluginManager.pluginAds();
        if (plugin != null) {
            core = (AdsCore) plugin;
        }
    }

    public void insertAds(Context context, ViewGroup viewGroup, int flag) {
        if (core != null) {
            core.insertAds(context, viewGroup,flag);
        }
    }
    public void destroy(){
        if(core != null){
            core.destroy();
        }
    }
}
