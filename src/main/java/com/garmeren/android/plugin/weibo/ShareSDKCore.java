/*
 * Shares a ShareEntry to Weibo in two ways. sendShare registers the app and calls send, which
 * loads a thumbnail on a worker thread when an image is set. submit then builds a webpage message
 * on the UI thread, opens the Weibo share screen and saves any token that flow returns. sendSilent
 * has no share screen: given a stored access token, it loads an optional 100x100 thumbnail through
 * Picasso, and create posts the status straight to statuses/upload and shows a toast with the
 * result. Both paths keep the activity and share API in fields that later callbacks read, so each
 * call overwrites the previous call's state.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

public class ShareSDKCore implements ShareCore {

    private static final String TAG = "WeiboShareCore";
    /**
     * Set by each sendShare or sendSilent call and read later by the async callbacks for the
     * context, the UI thread and the toasts.
     */
    private Activity mActivity;
    private IWeiboShareAPI mWeiboShareAPI = null;
    /**
     * Thumbnail for the current share; send loads it again for every share from this instance.
     */
    private Bitmap bitmap;
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the anonymous Target
     * strongly; otherwise it could be collected before onBitmapLoaded runs.
     */
    private Target mTarget;

    @Override
    public void sendShare(Activity activity, ShareEntry template) {
        mActivity = activity;
        String APP_KEY = SystemUtil.getApplicationMetaData(activity, "WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, APP_KEY);
        // registerApp is called on the newly created API before submit later sends through it.
        mWeiboShareAPI.registerApp();
        send(template);
    }

    @Override
    public void sendSilent(Activity activity, final ShareEntry template) {
        mActivity = activity;
        final String APP_KEY = SystemUtil.getApplicationMetaData(activity, "WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, APP_KEY);
        mWeiboShareAPI.registerApp();
        // Silent sharing depends on a stored token; without one the user sees a toast and nothing
        // is posted.
        final Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity.getApplicationContext());
        if(accessToken != null){
            CLog.i(TAG, "access token loaded");
            // A remote image takes priority over localImage; with neither, the status is posted as
            // text only.
            if (!TextUtils.isEmpty(template.image)) {
                Picasso.with(mActivity).load(template.image).centerCrop().resize(100, 100).into(mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The loaded bitmap is passed to compressBitmap with a limit of 32 * 1024
                        // = 32768 before it is used as the upload's pic parameter.
                        bitmap = ImageUtil.compressBitmap(bitmap, 32 * 1024);
                        create(APP_KEY, accessToken, template.title, template.url, bitmap);
                    }

                    // When loading fails, neither create nor any toast runs, so this share simply
                    // does not happen.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            } else if (!TextUtils.isEmpty(template.localImage)) {
                // localImage is treated as a file path and loaded from disk.
                File bitmapFile = new File(template.localImage);
                Picasso.with(mActivity).load(bitmapFile).centerCrop().resize(100, 100).into(mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        bitmap = ImageUtil.compressBitmap(bitmap, 32 * 1024);
                        create(APP_KEY, accessToken, template.title, template.url, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
            } else {
                create(APP_KEY, accessToken, template.title, template.url, null);
            }
        } else {
            // runOnUiThread allows the toast to show even when sendSilent is called off the main
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "Bind weibo first", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The parameters are pic only when a bitmap exists, then the token, then the status as title
     * and url on two lines; for example, title T and url U give "T\nU".
     */
    private void create(String APP_KEY, Oauth2AccessToken accessToken, String title, String url, Bitmap bitmap) {
        WeiboParameters p = new WeiboParameters(APP_KEY);
        if(bitmap != null){
            p.put("pic", bitmap);
        }
        p.put("access_token", accessToken.getToken());
        p.put("status", title + "\n" + url);
        String URL = "https://api.weibo.com/2/statuses/upload.json";
        // requestAsync returns without waiting, and the listener below receives the outcome.
        AsyncWeiboRunner req = new AsyncWeiboRunner(mActivity);
        req.requestAsync(URL, p, "POST", new RequestListener() {
            @Override
            public void onComplete(String response) {
                Toast.makeText(mActivity, "Shared to Weibo", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Share Exception", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void send(final ShareEntry template) {
        // Cleared first so that a thumbnail from an earlier share on this instance is not reused
        // when this entry has no image or its load fails.
        bitmap = null;
        if(!TextUtils.isEmpty(template.image)) {
            // Picasso's get() loads synchronously and cannot run on the main thread, so the load
            // happens here; submit moves back to the UI thread on its own.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Unlike sendSilent, which gives template.image to Picasso as a string,
                        // this path wraps it in a File, so it must be a local path.
                        File bitmapFile = new File(template.image);
                        bitmap = Picasso.with(mActivity).load(bitmapFile).centerCrop().resize(100, 100).get();
                        bitmap = ImageUtil.compressBitmap(bitmap, 32 * 1024);
                    } catch (IOException e) {
                        // A failed load leaves bitmap null, and the share still goes out without a
                        // thumbnail.
                        e.printStackTrace();
                    }

                    submit(template);
                }
            }.start();
        }else{
            submit(template);
        }
    }

    private void submit(final ShareEntry item){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                // Empty content falls back to name, which changes the caller's ShareEntry in
                // place.
                if (TextUtils.isEmpty(item.content)) {
                    item.content = item.name;
                }
                WebpageObject mediaObject = new WebpageObject();
                // Each message gets a fresh GUID for its webpage object.
                mediaObject.identify = Utility.generateGUID();
                mediaObject.title = item.title;
                // description and defaultText are set only when content, after the fallback, is
                // non-empty.
                if (!TextUtils.isEmpty(item.content)) {
                    mediaObject.description = item.content;
                }
                if (bitmap != null) {
                    mediaObject.setThumbImage(bitmap);
                }
                mediaObject.actionUrl = item.url;
                if(!TextUtils.isEmpty(item.content)){
                    mediaObject.defaultText = item.content;
                }
                weiboMessage.mediaObject = mediaObject;

                // 2. 初始化从第三方到微博的消息请求
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // 用transaction唯一标识一个请求
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;

                // 3. 发送请求消息到微博，唤起微博分享界面

                String APP_KEY = SystemUtil.getApplicationMetaData(mActivity, "WEIBO_APP_KEY");
                // The auth settings are rebuilt from meta-data with the same SCOPE as login, so
                // the share API can authorize as part of sending when needed.
                String REDIRECT_URL = SystemUtil.getApplicationMetaData(mActivity, "WEIBO_REDIRECT_URL");
                AuthInfo authInfo = new AuthInfo(mActivity, APP_KEY, REDIRECT_URL, LoginSDKCore.SCOPE);
                Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity.getApplicationContext());
                // With no stored token, an empty string is passed rather than null.
                String token = "";
                if (accessToken != null) {
                    token = accessToken.getToken();
                }
                // This listener receives the result of any authorization that sending this request
                // triggers.
                mWeiboShareAPI.sendRequest(mActivity, request, authInfo, token, new WeiboAuthListener() {

                    // Authorization errors are only logged, and cancel does nothing; the share is
                    // not retried.
                    @Override
                    public void onWeiboException( WeiboException e ) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete( Bundle bundle ) {
                        // A token returned by the share flow replaces the stored one, and later
                        // sendSilent calls read that stored token.
                        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                        AccessTokenKeeper.writeAccessToken(mActivity.getApplicationContext(), newToken);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

}
