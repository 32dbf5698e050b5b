// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdProperties (of a loaded ad; none load).
package com.amazon.device.ads;

public class AdProperties {
}
