package com.garmeren.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.garmeren.android.common.ads.AdsCore;
import com.garmeren.android.common.location.GeocoderCore;
import com.garmeren.android.common.location.LocationCore;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.pay.PayCore;
import com.garmeren.android.common.push.PushCore;
import com.garmeren.android.common.rtc.RTCProxy;
import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.transfer.TransferConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every plug-in PluginManager (and RTCProxy) loads by class name is a class of the app of the kind
 * its proxy casts it to, in and outside China; the ids with no plug-in give null.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @Test
    public void everyPluginNameResolvesToItsKind() {
        int login = 0;
        // Ids run from 0 to PLUGIN_TOOLLOTS inclusive. Every one has a login plug-in except
        // PLUGIN_TIMELINE and PLUGIN_SYSTEM.
        for (int id = 0; id <= PluginManager.PLUGIN_TOOLLOTS; id++) {
            Object plugin = PluginManager.pluginLogin(id);
            if (id == PluginManager.PLUGIN_TIMELINE || id == PluginManager.PLUGIN_SYSTEM) {
                assertNull(plugin);
            } else {
                assertTrue("login " + id, plugin instanceof LoginCore);
                login++;
            }
        }
        // Pins how many ids have a login plug-in, so widening the id range changes this count.
        assertEquals(10, login);
        for (int id = 0; id < PluginManager.PLUGINS_SHARE.length; id++) {
            // An empty name in PLUGINS_SHARE marks an id with no share plug-in, and it is skipped.
            if (!PluginManager.PLUGINS_SHARE[id].isEmpty()) {
                assertTrue("share " + id, PluginManager.pluginShare(id) instanceof ShareCore);
            }
        }
        // Unlike share, every pay id must resolve.
        for (int id = 0; id < PluginManager.PLUGINS_PAY.length; id++) {
            assertTrue("pay " + id, PluginManager.pluginPay(id) instanceof PayCore);
        }
        assertTrue(PluginManager.pluginAds() instanceof AdsCore);
        assertTrue(PluginManager.pluginPush() instanceof PushCore);
        assertTrue(PluginManager.pluginGeocoder() instanceof GeocoderCore);
        assertTrue(PluginManager.pluginMap(RuntimeEnvironment.getApplication()) instanceof MapController);
        assertTrue(PluginManager.pluginLocation(RuntimeEnvironment.getApplication()) instanceof LocationCore);
        // Flipping isInChina covers the other branch of geocoder, map and location. The finally
        // flips it back even when an assertion fails.
        TransferConfig.get().isInChina = !TransferConfig.get().isInChina;
        try {
            assertTrue(PluginManager.pluginGeocoder() instanceof GeocoderCore);
            assertTrue(PluginManager.pluginMap(RuntimeEnvironment.getApplication()) instanceof MapController);
            assertTrue(PluginManager.pluginLocation(RuntimeEnvironment.getApplication()) instanceof LocationCore);
        } finally {
            TransferConfig.get().isInChina = !TransferConfig.get().isInChina;
        }
        // Checked by exact class name, since RTCProxy loads it by that name.
        assertEquals("com.garmeren.android.webrtc.AppRTCCore",
                RTCProxy.newInstance(RuntimeEnvironment.getApplication()).getClass().getName());
    }
}
