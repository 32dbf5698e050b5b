package com.garmeren.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garmeren.android.EventBus;
import com.garmeren.module.linglongcat.events.PopFishEvent;

/**
 * Receives the repeating "com.garmeren.livebox.action_alarm" that SectionFragment and SpaceFragment
 * schedule and posts a PopFishEvent for the screen on show to start a fish (or diamond) round.
 * The same alarm may reach both a registered instance and the manifest one: it makes one round.
 */
public class FishAlarm extends BroadcastReceiver {
    private static long lastPost;
    private boolean registered = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        long now = SystemClock.elapsedRealtime();
        if (!registered || (lastPost != 0 && now - lastPost < 500)) {
            return;
        }
        lastPost = now;
        EventBus.getBus().post(new PopFishEvent());
    }

    /**
     * Called once the screen unregistered this receiver: a broadcast still on its way is dropped.
     */
    public void unRegister() {
        registered = false;
    }
}
