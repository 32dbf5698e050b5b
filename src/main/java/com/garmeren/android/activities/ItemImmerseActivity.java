package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.utils.SystemUtil;

/**
 * One item shown full screen (no title bar, no status bar); otherwise the item screen itself.
 */
public class ItemImmerseActivity extends ItemActivity {

    public static void goImmerse(Activity activity, Long id) {
        Intent intent = new Intent(activity, ItemImmerseActivity.class);
        intent.putExtra("initId", id.longValue());
        intent.putExtra("itemIds", new long[]{id});
        intent.putExtra("itemTypes", new int[]{2});
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        SystemUtil.hideSystemStatusBar(this);
    }
}
