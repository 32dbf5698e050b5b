/*
 * Loads optional feature modules by reflection and hands them back as plain objects for callers to
 * cast to their own interfaces. Login, share and pay requests turn an integer type code into a
 * class name through a lookup array. Ads and push requests use a fixed class name. Map, location
 * and geocoder requests pick a class from TransferConfig's isInChina flag and, for map and
 * location, from Google Play services availability. All of them end in getPlugin, which builds a
 * new instance and returns null when the class cannot be loaded or instantiated.
 */
package com.garmeren.android.common;

import android.content.Context;

import com.garmeren.android.transfer.TransferConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PluginManager {
    public static final int PLUGIN_WECHAT = 0;
    public static final int PLUGIN_WEIBO = 1;
    /**
     * Login and share codes and pay codes are separate numbering schemes over different arrays, so
     * 0 means WeChat for pluginLogin but PayPal for pluginPay.
     */
    public static final int PLUGIN_PAY_PAYPAL = 0;
    public static final int PLUGIN_PAY_WECHAT = 1;
    public static final int PLUGIN_PAY_ALIPAY = 2;
    public static final int PLUGIN_PAY_STRIPE = 3;
    public static final int PLUGIN_PAY_GOOGLE = 4;
    public static final int PLUGIN_FACEBOOK = 2;
    public static final int PLUGIN_TWITTER = 3;
    /**
     * Unlike the other constants this is a class name, not an array index, and is passed straight
     * to getPlugin.
     */
    public static final String PLUGIN_ADS = "com.garmeren.android.plugin.ads.AdsSDKCore";
    public static final int PLUGIN_TIMELINE = 4;
    public static final int PLUGIN_SYSTEM = 5;
    public static final int PLUGIN_SMS = 6;
    public static final int PLUGIN_EMAIL = 7;
    public static final int PLUGIN_INSTAGRAM = 8;
    public static final int PLUGIN_GOOGLEPLUS = 9;
    public static final int PLUGIN_LINKEDIN = 10;
    public static final int PLUGIN_TOOLLOTS = 11;
    public static final int PLUGIN_PAY_STRIPE_FOR_ALIPAY = 5;

    /**
     * Index i matches the login code constants, e.g. PLUGIN_SMS (6) selects the sms entry; indices
     * 4 and 5 (timeline, system) hold empty strings.
     */
    private static final String[] PLUGINS_LOGIN = {
            "com.garmeren.android.plugin.wechat.LoginSDKCore",
            "com.garmeren.android.plugin.weibo.LoginSDKCore",
            "com.garmeren.android.plugin.facebook.LoginSDKCore",
            "com.garmeren.android.plugin.twitter.LoginSDKCore",
            "",
            "",
            "com.garmeren.android.plugin.sms.LoginSDKCore",
            "com.garmeren.android.plugin.email.LoginSDKCore",
            "com.garmeren.android.plugin.instagram.LoginSDKCore",
            "com.garmeren.android.plugin.googleplus.LoginSDKCore",
            "com.garmeren.android.plugin.linkedin.LoginSDKCore",
            "com.garmeren.android.utils.Oauth.LoginSDKCore",
    };
    /**
     * Eleven entries, indices 0 to 10; index 4 (PLUGIN_TIMELINE) reuses the wechat share class,
     * and PLUGIN_TOOLLOTS (11) lies past the end.
     */
    public static final String[] PLUGINS_SHARE = {
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
            "com.garmeren.android.plugin.weibo.ShareSDKCore",
            "com.garmeren.android.plugin.facebook.ShareSDKCore",
            "com.garmeren.android.plugin.twitter.ShareSDKCore",
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
            "",
            "",
            "",
            "",
            "",
            "com.garmeren.android.plugin.linkedin.ShareSDKCore",
    };
    public static final String[] PLUGINS_PAY = {
            "com.garmeren.android.plugin.paypal.PaySDKCore",
            "com.garmeren.android.plugin.wechat.PaySDKCore",
            "com.garmeren.android.plugin.alipay.PaySDKCore",
            "com.garmeren.android.plugin.stripe.PaySDKCore",
            "com.garmeren.android.plugin.googlepay.PaySDKCore",
            "com.garmeren.android.plugin.stripe.PaySDKCoreForAlipay"
    };

    /**
     * type must be a valid index for the array; an out-of-range value throws
     * ArrayIndexOutOfBoundsException before any loading, and nothing here catches it.
     */
    public static Object pluginLogin(int type) {
        return getPlugin(PLUGINS_LOGIN[type]);
    }

    public static Object pluginShare(int type) {
        return getPlugin(PLUGINS_SHARE[type]);
    }

    public static Object pluginPay(int type) {
        return getPlugin(PLUGINS_PAY[type]);
    }

    public static Object pluginAds() {
        return getPlugin(PLUGIN_ADS);
    }

    public static Object pluginPush() {
        String className = "com.garmeren.android.plugin.getui.PushSDKCore";
        Object plugin = getPlugin(className);
        if (plugin != null) {
            return plugin;
        }

        return null;
    }

    /**
     * In China the amap controller is used; elsewhere the gmap controller is used only when Play
     * services report SUCCESS, otherwise amap. If the chosen class fails to load the result is
     * null, with no retry using the other class.
     */
    public static Object pluginMap(Context context) {
        String className = "com.garmeren.android.plugin.amap.AMapController";
        if (TransferConfig.get().isInChina) {
            className = "com.garmeren.android.plugin.amap.AMapController";
        } else {
            int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (ConnectionResult.SUCCESS == isAvailable) {
                className = "com.garmeren.android.plugin.gmap.GoogleMapController";
            }
        }
        Object plugin = getPlugin(className);
        if (plugin != null)
            return plugin;

        return null;
    }

    /**
     * Same selection as pluginMap: glocation only outside China with Play services at SUCCESS,
     * otherwise alocation.
     */
    public static Object pluginLocation(Context context) {
        String className = "com.garmeren.android.plugin.alocation.LocationSDKCore";
        if (TransferConfig.get().isInChina) {
            className = "com.garmeren.android.plugin.alocation.LocationSDKCore";
        } else {
            int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (ConnectionResult.SUCCESS == isAvailable) {
                className = "com.garmeren.android.plugin.glocation.LocationSDKCore";
            }
        }
        Object plugin = getPlugin(className);
        if (plugin != null)
            return plugin;

        return null;
    }

    /**
     * No Play services check here, so outside China the glocation geocoder is always chosen.
     */
    public static Object pluginGeocoder() {
        String className = "com.garmeren.android.plugin.alocation.GeocoderSDKCore";
        if (TransferConfig.get().isInChina) {
            className = "com.garmeren.android.plugin.alocation.GeocoderSDKCore";
        } else {
            className = "com.garmeren.android.plugin.glocation.GeocoderSDKCore";
        }
        Object plugin = getPlugin(className);
        if (plugin != null)
            return plugin;

        return null;
    }

    /**
     * Needs an accessible no-argument constructor. Only the three listed reflective failures
     * become a null return with a stack trace; an exception thrown by the constructor itself
     * reaches the caller. Each call builds a fresh instance and nothing is cached.
     */
    public static Object getPlugin(String className) {
        Object plugin = null;
        try {
            plugin = Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return plugin;
    }

}
