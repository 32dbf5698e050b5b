package com.garmeren.android.plugin.weibo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Weibo share: a silent share needs the Weibo sign-in kept from before (AccessTokenKeeper) and then
 * posts through the Weibo API (which can't be reached here); the Weibo app's answer to a share
 * comes back to WeiboShareActivity, which tells the user.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {

    @Test
    public void silentShareNeedsTheKeptSignInThenGoesToTheWeiboApi() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareCore weibo = (ShareCore) PluginManager.pluginShare(PluginManager.PLUGIN_WEIBO);
        ShareEntry entry = new ShareEntry(PluginManager.PLUGIN_WEIBO, "A walk", "By the river",
                "http://example.com/walk", null, "Ann", null, null);

        weibo.sendSilent(activity, entry);
        // The toast is posted to the main looper, so the looper is run before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // No sign-in has been kept yet, so the share is refused before any API call.
        assertEquals("Bind weibo first", ShadowToast.getTextOfLatestToast());

        Bundle signIn = new Bundle();
        signIn.putString("uid", "5555");
        signIn.putString("access_token", "token-1");
        // The sign-in is kept through AccessTokenKeeper; reading the uid back shows it was stored.
        AccessTokenKeeper.writeAccessToken(activity, Oauth2AccessToken.parseAccessToken(signIn));
        assertEquals("5555", AccessTokenKeeper.readAccessToken(activity).getUid());
        weibo.sendSilent(activity, entry);
        shadowOf(Looper.getMainLooper()).idle();
        // With a kept sign-in the share goes on to the Weibo API. That can't be reached here, so
        // it ends in the exception toast.
        assertEquals("Share Exception", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWeiboAppsAnswerIsShown() {
        ActivityController<WeiboShareActivity> controller = Robolectric.buildActivity(WeiboShareActivity.class).create();
        Intent answer = new Intent().putExtra("_weibo_resp_errcode", 2).putExtra("_weibo_resp_errstr", "no network");
        // The answer arrives as a new intent to an activity that is already created, as when the
        // Weibo app returns.
        controller.newIntent(answer);
        assertEquals("Weibo share failed. Error Message: no network", ShadowToast.getTextOfLatestToast());
    }
}
