// Stand-in for Amazon Mobile Ads' com.amazon.device.ads.Ad: the ad a listener is told about.
package com.amazon.device.ads;

public interface Ad {
}
