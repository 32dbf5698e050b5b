package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.utils.CLog;

/**
 * The screen WeChat opens in an app's "wxapi" package to hand back the result of a sign-in or a
 * share. The WeChat SDK is not in this build and the WeChat plug-ins never call WeChat, so a
 * result that still arrives is only logged (its error code and type, as WeChat puts them in the
 * intent) and the screen closes at once.
 */
public class BaseWXEntryActivity extends Activity {
    private static final String TAG = "WXEntryActivity";
    /**
     * Extra keys as WeChat puts them in the intent; a missing one is logged as 0.
     */
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest result when the open screen is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (intent != null) {
            CLog.i(TAG, getClass().getName() + ": WeChat result type " + intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)
                    + ", code " + intent.getIntExtra(EXTRA_ERR_CODE, 0) + " (no WeChat in this build)");
        }
        // Finishes even with no intent, so the screen never stays open.
        finish();
    }
}
