package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the user's own channels (those under the profile) (to forward an item to, or stick it on top of); returns
 * its id under "ids".
 */
public class SelectEventActivity extends SelectRoomActivity {

    public static void pickEvent(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SelectEventActivity.class);
        intent.putExtra("code", requestCode);
        intent.putExtra("max", 1);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void load() {
        // The channels under the user's profile are the user's own.
        EventProxy.getInstance().command(AppConfiguration.get().PROFILE_ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                List<Entry> list = new ArrayList<>();
                if (ret == 1) {
                    list.addAll(events);
                }
                showEntries(list);
            }
        });
    }

    @Override
    protected Long iconIdOf(Entry entry) {
        return Math.abs(entry.getAccountId());
    }

    @Override
    protected void deliver(List<Entry> picked) {
        long[] ids = new long[picked.size()];
        String[] names = new String[picked.size()];
        for (int i = 0; i < picked.size(); i++) {
            ids[i] = picked.get(i).getId();
            names[i] = picked.get(i).getTitle();
        }
        Intent data = new Intent();
        data.putExtra("ids", ids);
        data.putExtra("names", names);
        setResult(RESULT_OK, data);
        finish();
    }
}
