// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdRegistration: no ad service here.
package com.amazon.device.ads;

public class AdRegistration {
    public static void setAppKey(String appKey) {
    }
}
