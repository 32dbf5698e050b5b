package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.fragments.SectionFragment;
import com.garmeren.android.model.Event;

/**
 * One channel listed by a command (nearby people ":%5E", maybe-friends ":??", a shop...) in a
 * plain SectionFragment, under a title bar (left out when showTitleBar is false).
 */
public class ContentListActivity extends DefaultActivity {

    private SectionFragment sectionFragment;

    public static void goActivity(Activity activity, String title, Long eventId, String geocode, String command) {
        goActivity(activity, title, eventId, geocode, command, true, false, 0L);
    }

    public static void goActivity(Activity activity, String title, Long eventId, String geocode, String command,
                                  boolean showTitleBar, boolean isShop, Long fishId) {
        Intent intent = new Intent(activity, ContentListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("eventId", eventId);
        intent.putExtra("geocode", geocode);
        intent.putExtra("command", command);
        intent.putExtra("showTitleBar", showTitleBar);
        intent.putExtra("isShop", isShop);
        intent.putExtra("fishId", fishId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !getIntent().getBooleanExtra("showTitleBar", true)) {
            actionBar.hide();
        }
        setActionBarTitle(getIntent().getStringExtra("title"));
        sectionFragment = SectionFragment.getInstance(getIntent().getLongExtra("eventId", 0),
                getIntent().getStringExtra("geocode"), getIntent().getStringExtra("command"),
                getIntent().getBooleanExtra("isShop", false), getIntent().getLongExtra("fishId", 0));
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, sectionFragment).commit();
    }

    /**
     * Called by the section once its channel is loaded (possibly off the UI thread).
     */
    public void eventLoaded(final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(getIntent().getStringExtra("title")) && event != null) {
                    setActionBarTitle(event.getTitle());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sectionFragment != null && (data == null || !data.getBooleanExtra("handled", false))) {
            sectionFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
