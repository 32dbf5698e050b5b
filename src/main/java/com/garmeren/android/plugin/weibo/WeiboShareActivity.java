/*
 * A short-lived activity that receives the Weibo client's share result and turns it into a toast.
 * onCreate and onNewIntent register the share API and pass an intent to handleWeiboResponse, which
 * reports back through onResponse on this activity; each then finishes at once. The static send
 * helper starts this activity with title, content, image and url extras.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboShareActivity extends AppCompatActivity implements IWeiboHandler.Response {

    private static final String TAG = "WeiboShareActivity";
    private IWeiboShareAPI mWeiboShareAPI = null;
    private Bitmap bitmap;

    public static void send(Activity activity, String title, String content, String image, String url) {
        Intent shareIntent = new Intent(activity, WeiboShareActivity.class);
        shareIntent.putExtra("title", title);
        shareIntent.putExtra("content", content);
        shareIntent.putExtra("image", image);
        shareIntent.putExtra("url", url);
        activity.startActivity(shareIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = SystemUtil.getApplicationMetaData(this, "WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, key);
        mWeiboShareAPI.registerApp();
        CLog.i(TAG, "OnCreate");
        // The response is handled here only when the activity is recreated with saved state; a
        // fresh launch just finishes, and results sent to a running instance arrive through
        // onNewIntent.
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
        // finish runs on every path, so the activity never stays on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLog.i(TAG, "OnNewIntent");
        // The result is read from the new intent passed in, not from getIntent(), and it is
        // delivered to onResponse.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
        finish();
        CLog.i(TAG, "OnNewIntent finish");
    }

    @Override
    public void finish() {
        CLog.i(TAG, "execute finish");
        super.finish();
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Any other errCode shows no toast and is only logged below.
        switch (baseResp.errCode) {
            case 0: // success
                Toast.makeText(this, "Weibo share success", Toast.LENGTH_SHORT).show();
                break;
            case 1: // cancelled
                break;
            case 2: // failed
                // LENGTH_LONG keeps the error message on screen long enough to read.
                Toast.makeText(this, "Weibo share failed. Error Message: " + baseResp.errMsg, Toast.LENGTH_LONG).show();
                break;
        }
        CLog.i(TAG, "On response result : " + baseResp.errCode);
    }
}
