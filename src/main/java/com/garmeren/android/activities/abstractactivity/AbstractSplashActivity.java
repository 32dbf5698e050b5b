package com.garmeren.android.activities.abstractactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;

/**
 * The start screen's base: full screen, no bar. The screen marks splashFinished when its picture
 * has shown and isLoadChainInfo when the chain is ready (or not used), and calls goNext after
 * each; once both are set it goes on, once: to the main screen when a user is signed in, to the
 * sign-in screen (welcome) otherwise.
 */
public abstract class AbstractSplashActivity extends AppCompatActivity {
    protected volatile boolean splashFinished = false;
    protected volatile boolean isLoadChainInfo = false;
    private boolean gone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    protected void goNext() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gone || !splashFinished || !isLoadChainInfo || isFinishing()) {
                    return;
                }
                gone = true;
                if (isSignedIn()) {
                    startActivity(new Intent(AbstractSplashActivity.this, MainActivity.class));
                } else {
                    LoginActivity.goActivity(AbstractSplashActivity.this, -1);
                }
                finish();
            }
        });
    }

    /**
     * A user is signed in when the current user is stored and the settings hold the account and
     * its profile (what sign-in saves).
     */
    protected boolean isSignedIn() {
        User host = UserProxy.getInstance().getHostUser();
        return host != null && AppConfiguration.get().ACCOUNT_ID != null && AppConfiguration.get().PROFILE_ID != null;
    }
}
