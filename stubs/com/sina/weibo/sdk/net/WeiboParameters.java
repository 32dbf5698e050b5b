// Stand-in for the Weibo SDK's com.sina.weibo.sdk.net.WeiboParameters: the values of a Weibo API
// request.
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final String mAppKey;
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public WeiboParameters(String appKey) {
        mAppKey = appKey;
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public void put(String key, Bitmap value) {
        mValues.put(key, value);
    }
}
