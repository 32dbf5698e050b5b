package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.fragments.autoplay.SimplePlayFragment;
import com.garmeren.android.utils.SystemUtil;

/**
 * Shows one picture or plays one stream full screen (SimplePlayFragment); its close button
 * finishes the screen.
 */
public class SimplePlayActivity extends DefaultActivity {
    private static final String EXTRA_URL = "url";
    private SimplePlayFragment playFragment;
    private final Handler uiHandler = new Handler();

    public static void play(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, SimplePlayActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.hideSystemStatusBar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_container);

        playFragment = (SimplePlayFragment) SimplePlayFragment.newInstance(getIntent().getStringExtra(EXTRA_URL));
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, playFragment).commit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // the player fragment inside the page exists once the pending transactions have run
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playFragment.isAdded() && playFragment.getView() != null && !isFinishing()) {
                    playFragment.start();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        uiHandler.removeCallbacksAndMessages(null);
        if (playFragment.getView() != null) {
            playFragment.pause();
        }
        super.onPause();
    }
}
