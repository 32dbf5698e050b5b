package com.garmeren.android.plugin.wechat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {
    private static final String[] APPS = {"asura", "austin", "beartv", "bing", "bluenews", "boost", "canvas", "cbid",
            "chris", "cloudradio", "cls", "cmoon", "cpmd", "cybchain", "cybcoin", "garmeren"};

    @Test
    public void everyAppsWeChatScreensTakeAResultAndClose() throws Exception {
        for (String app : APPS) {
            for (String screen : new String[]{"WXEntryActivity", "WXPayEntryActivity"}) {
                Class<? extends Activity> type = Class.forName("com.garmeren." + app + ".wxapi." + screen).asSubclass(Activity.class);
                assertTrue(type.getName(), BaseWXEntryActivity.class.isAssignableFrom(type));
                Intent result = new Intent().putExtra(BaseWXEntryActivity.EXTRA_ERR_CODE, -2);
                Activity activity = Robolectric.buildActivity(type, result).setup().get();
                assertTrue(type.getName(), activity.isFinishing());
            }
        }
    }
}
