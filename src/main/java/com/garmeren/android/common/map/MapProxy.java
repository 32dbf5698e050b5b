package com.garmeren.android.common.map;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.common.PluginManager;

/**
 * Hands out the map plug-in that PluginManager picks for this device, and builds still-map image
 * addresses for places where a live map is too heavy.
 */
public class MapProxy {
    /**
     * Still maps are served at most 640 pixels a side; larger requests are scaled down keeping
     * the aspect ratio.
     */
    private static final int STATIC_MAX = 640;

    /**
     * Returns null when no map plug-in loads; callers check for it.
     */
    public static MapController generateController(Context context) {
        // instanceof is false for null as well as for a plug-in of another type, so both give
        // null.
        Object plugin = PluginManager.pluginMap(context);
        if (plugin instanceof MapController) {
            return (MapController) plugin;
        }
        return null;
    }

    /**
     * A still map of width x height pixels centred on lat,lng with one marker there, labelled
     * with the first letter of label when one is given.
     */
    public static String parseMapUrl(Double lat, Double lng, String label, int width, int height) {
        // A missing coordinate becomes 0, which centres the map on 0,0 instead of failing.
        double la = lat == null ? 0 : lat;
        double ln = lng == null ? 0 : lng;
        // Zero or negative sizes become 1 pixel so the size parameter stays valid.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        if (w > STATIC_MAX || h > STATIC_MAX) {
            // One factor for both sides keeps the aspect ratio, e.g. 1280x720 scales by 0.5 to
            // 640x360.
            float scale = Math.min((float) STATIC_MAX / w, (float) STATIC_MAX / h);
            // The cast truncates; Math.max keeps a thin side from dropping to 0, e.g. 6400x1 gives
            // 640x1.
            w = Math.max(1, (int) (w * scale));
            h = Math.max(1, (int) (h * scale));
        }
        String marker = "color:red";
        if (!TextUtils.isEmpty(label)) {
            // %7C is an encoded '|' between marker styles; a label takes only one upper-cased
            // character.
            marker += "%7Clabel:" + Character.toUpperCase(label.charAt(0));
        }
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + la + "," + ln
                + "&zoom=15&size=" + w + "x" + h + "&markers=" + marker + "%7C" + la + "," + ln;
    }
}
