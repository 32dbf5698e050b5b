/*
 * Shows a splash image that fades in over five seconds while chain info is loaded, unless no chain
 * API domain is configured. For the poollive app, it also runs a four-second countdown ring that
 * ends the fade when tapped, and it fetches the splash image through EventProxy. Other apps show a
 * bundled portrait or landscape image. The animation end sets splashFinished and the chain load
 * sets isLoadChainInfo, and each is followed by a goNext call, so the two steps may finish in
 * either order.
 */
package com.garmeren.android.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.abstractactivity.AbstractSplashActivity;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.CustomizeProgressbar;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SplashActivity extends AbstractSplashActivity {
    private final static String TAG = "SplashActivity";
    private ImageView splashView;
    private AlphaAnimation anim;
    private CustomizeProgressbar enterHomeProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        splashView = (ImageView) findViewById(R.id.splashView);
        enterHomeProgress = (CustomizeProgressbar) findViewById(R.id.enter_home_progress);

        // poollive shows a countdown ring; tapping it ends the splash early
        if ("poollive".equals(AppConfiguration.get().APP)) {
            enterHomeProgress.setVisibility(View.VISIBLE);
            enterHomeProgress.setOutLineColor(0x000000);
            enterHomeProgress.setInCircleColor(0x000000);
            enterHomeProgress.setProgressColor(0xffff0000);
            enterHomeProgress.setProgressLineWidth(8);// 圆环的宽度
            enterHomeProgress.setOutLineWidth(8);// 外层线的宽度
            enterHomeProgress.setTimeMillis(4000);
            enterHomeProgress.start();

            enterHomeProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling an animation that has not ended triggers its end listener, which
                    // marks the splash finished and moves on early.
                    if (!anim.hasEnded()) {
                        anim.cancel();
                    }
                }
            });
        }

        if ("poollive".equals(AppConfiguration.get().APP)) {
            // Requests the splash entries for the configured adid. Only the first entry is used,
            // and it is cast to Chat.
            EventProxy.getInstance().command(AppConfiguration.get().adid, ":", null,null, true, new CommandCallback() {
                @Override
                public void callback() {
                    final List<Entry> list = this.getAll();
                    if (list != null && list.size() > 0) {
                        final Chat chat = (Chat) list.get(0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // PageUrl is checked for null, but the image is then loaded from
                                // FileUrl into the splash view.
                                if (chat.PageUrl != null) {
                                    Picasso.with(getApplicationContext()).load(chat.FileUrl).into(splashView);
                                }
                            }
                        });
                    }
                }
            });

        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                splashView.setImageResource(R.mipmap.splash_portrait);
            } else {
                splashView.setImageResource(R.mipmap.splash_landscape);
            }
        }

        showSplash();

        // With no chain domain configured, the chain step counts as done immediately, and only the
        // animation end calls goNext.
        if (TextUtils.isEmpty(AppConfiguration.get().cybchainapiDomain)){
            isLoadChainInfo=true;
        }else {
            loadChainInfo();
        }
    }

    private void loadChainInfo() {
        ChainUtil.loadChainInfo(new StateCallback() {
            @Override
            public void callback(boolean succeed) {
                if (succeed) {
                    isLoadChainInfo=succeed;
                    // Each outcome sets the flag before calling goNext, so goNext sees the chain
                    // step as complete.
                    goNext();
                } else {
                    // A failed load is not retried here; the chain step counts as done so the
                    // splash can move on.
                    isLoadChainInfo=true;
                    goNext();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This runs for every app, so a rotation replaces any fetched poollive image with the
        // bundled one for the new orientation.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            splashView.setImageResource(R.mipmap.splash_portrait);
        } else {
            splashView.setImageResource(R.mipmap.splash_landscape);
        }
    }

    private void showSplash() {
        // The alpha animation goes from 30% to full opacity over 5000 ms. A repeat count of 0
        // plays it once, and fillAfter keeps the final opacity once it ends.
        anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setRepeatMode(android.view.animation.Animation.REVERSE);
        anim.setRepeatCount(0);
        anim.setDuration(5*1000);
        anim.setFillAfter(true);
        splashView.setAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Marking the splash finished before goNext lets that call see the animation step
                // as done, whether the animation completed or was cancelled.
                splashFinished = true;
                goNext();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
