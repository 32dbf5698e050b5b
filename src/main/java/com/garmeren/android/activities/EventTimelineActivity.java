package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.model.Event;

/**
 * A channel opened on its own screen: a TabFragment for the channel (its own top bar and tabs),
 * optionally listing a command of it (":@<account>" lists what belongs to that account).
 */
public class EventTimelineActivity extends DefaultActivity {

    private TabFragment tabFragment;

    public static void goActivity(Context context, Long eventId) {
        goActivity(context, eventId, null, null);
    }

    public static void goActivity(Context context, Long eventId, String title) {
        goActivity(context, eventId, title, null);
    }

    public static void goActivity(Context context, Long eventId, String title, String command) {
        Intent intent = new Intent(context, EventTimelineActivity.class);
        intent.putExtra("eventId", eventId);
        intent.putExtra("title", title);
        intent.putExtra("command", command);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // The tab fragment draws the channel's own top bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        long eventId = getIntent().getLongExtra("eventId", 0);
        String command = getIntent().getStringExtra("command");
        tabFragment = TabFragment.getInstance(eventId, command, null);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, tabFragment).commit();
    }

    /**
     * Called by the tab fragment once the channel is loaded.
     */
    public void eventLoaded(final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(getIntent().getStringExtra("title")) && event != null) {
                    setTitle(event.getTitle());
                    setActionBarTitle(event.getTitle());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (tabFragment != null && (data == null || !data.getBooleanExtra("handled", false))) {
            tabFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
