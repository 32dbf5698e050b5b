/*
 * Signs a user in through Weibo single sign-on and turns the resulting OAuth token into a profile
 * passed to a LoginCallback. login reads the auth settings from manifest meta-data and starts
 * SsoHandler.authorize. The host activity's results must be forwarded to onActivityResult, which
 * hands them to that same handler so the listener can fire. On completion a background thread
 * fetches the user's profile over HTTP and reports either success or an error message.
 * Cancellation and SDK exceptions also end in onError, while logout and authorize do nothing.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKCore implements LoginCore {

    private static final String TAG = "WeiboLoginCore";
    /**
     * The same scope string is reused by ShareSDKCore.submit, so login and sharing request one
     * permission set when they build an AuthInfo.
     */
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog,invitation_write";

    private AuthInfo mAuthInfo;

    /**
     * These are fields so that onActivityResult can reach the handler created by the latest login;
     * each login call replaces both.
     */
    private SsoHandler mSsoHandler;

    @Override
    public void login(Activity context, final LoginCallback callback) {
        // The key, secret and redirect URL come from the application's manifest meta-data under
        // these names.
        String APP_KEY = SystemUtil.getApplicationMetaData(context, "WEIBO_APP_KEY");
        String APP_SECRET = SystemUtil.getApplicationMetaData(context, "WEIBO_APP_SECRET");
        String REDIRECT_URL = SystemUtil.getApplicationMetaData(context, "WEIBO_REDIRECT_URL");
        mAuthInfo = new AuthInfo(context, APP_KEY, REDIRECT_URL, SCOPE);
        mSsoHandler = new SsoHandler(context, mAuthInfo);

        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // The token and uid are parsed from the SSO result bundle and captured for the
                // network thread below.
                final Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                // The request runs on a new thread because execute() blocks, so the callback is
                // invoked from that thread rather than the main thread.
                new Thread(){
                    @Override
                    public void run() {
                        // Connect, read and write are each capped at 3000 ms, so a slow server
                        // ends in IOException and the "Network error" path.
                        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000, TimeUnit.MILLISECONDS).readTimeout(3000,TimeUnit.MILLISECONDS).writeTimeout(3000,TimeUnit.MILLISECONDS).build();
                        ResponseBody body = null;
                        try {
                            Request request = new Request.Builder().url("https://api.weibo.com/2/users/show.json?access_token=" + token.getToken() + "&uid=" + token.getUid()).build();
                            body = client.newCall(request).execute().body();

                            String string = body.string();
                            JSONObject jsonObject = new JSONObject(string);

                            // The API reports failures inside the JSON body; when error_code is
                            // present the callback gets "<error_code> / <error>" and no profile
                            // field is read.
                            if(jsonObject.has("error_code")){
                                callback.onError(jsonObject.getString("error_code") + " / " + jsonObject.getString("error"));
                                return;
                            }

                            // If screen_name or profile_image_url is absent, a JSONException is
                            // thrown and reported as "Data format error".
                            String name = jsonObject.getString("screen_name");
                            String profileURL = jsonObject.getString("profile_image_url");

                            // The id is the uid with "@weibo" appended, so uid 123 gives
                            // "123@weibo"; the leading 4 and the trailing null are passed to the
                            // callback unchanged.
                            callback.onSuccess(4, token.getUid() + "@weibo" ,name, profileURL, null);

                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onError("Network error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError("Data format error");
                        } finally {
                            // body stays null if execute() throws, so close is attempted only when
                            // a body was obtained; the early return above still passes through
                            // here.
                            if(body != null){
                                body.close();
                            }
                        }
                    }
                }.start();

            }

            @Override
            public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException e) {
                e.printStackTrace();
                callback.onError(e.getMessage());
            }

            @Override
            public void onCancel() {
                // Cancellation reaches the caller through onError with the text "Cancel", not as a
                // separate outcome.
                callback.onError("Cancel");
            }
        });
    }

    /**
     * This is a no-op, so nothing is cleared on logout.
     */
    @Override
    public void logout(Activity activity) {

    }

    @Override
    public void authorize(Activity activity, LoginCallback callback) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 32973 is the request code used by the Weibo SSO authorization
        if (mSsoHandler != null && requestCode == 32973) {
            // The null check covers results that arrive before any login call has created a
            // handler.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
