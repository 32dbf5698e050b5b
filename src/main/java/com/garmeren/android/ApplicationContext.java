package com.garmeren.android;

import android.app.Application;
import android.content.Intent;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.httpproxy.BaseProxy;
import com.garmeren.android.service.IMService;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;

import org.json.JSONException;

/**
 * The manifest's application class. Before any screen it loads the settings, opens the database
 * that the caches, the signed-in user and the upload queue live in, readies the HTTP client and
 * the chain's web view, starts the chat service and takes the storage settings.
 */
public class ApplicationContext extends Application {
    private static ApplicationContext application;

    public static ApplicationContext getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first, so AppConfiguration.get() can fall back to the application during the
        // steps below.
        application = this;
        // Settings load before the rest, which read them.
        AppConfiguration.init(this);
        ActiveAndroid.initialize(this);
        BaseProxy.init(this);
        ChainUtil.init(this);
        // The chat service runs from the start, so that signing in can reconnect it.
        startService(new Intent(this, IMService.class));
        // Without storage settings none are taken; bad ones are logged and the start goes on.
        if (AppConfiguration.get().transfer != null) {
            try {
                TransferConfig.get().parseInitData(AppConfiguration.get().transfer.toString());
            } catch (JSONException e) {
                CLog.e("ApplicationContext", "bad storage settings: " + e);
            }
        }
    }
}
