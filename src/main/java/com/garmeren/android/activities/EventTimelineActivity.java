package com.garmeren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.fragments.TabFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.fund.fragment.FundItemFragment;
import com.garmeren.module.market.RestaurantPlaceItemFragment;
import com.garmeren.module.shop.ShopUsItemFragment;

/**
 * A channel opened on its own screen: a TabFragment for the channel (its own top bar and tabs),
 * optionally listing a command of it (":@<account>" lists what belongs to that account). Once the
 * channel is loaded, a shop item, a fund campaign or a dining room is shown on its own page instead.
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
        final long eventId = getIntent().getLongExtra("eventId", 0);
        final String command = getIntent().getStringExtra("command");
        EventProxy.getInstance().getEvent(eventId, new EventCallback() {
            @Override
            public void callback(final Event event) {
                final boolean loaded = ret == 1 && event != null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        Fragment page = loaded ? itemPage(event) : null;
                        if (page == null) {
                            page = tabFragment = TabFragment.getInstance(eventId, command, null);
                        }
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, page).commitAllowingStateLoss();
                    }
                });
            }
        });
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

    private static Fragment itemPage(Event event) {
        if (event.isShopUs()) {
            return ShopUsItemFragment.newInstance(event);
        } else if (event.isFund() && event.hasTransferInfo("chatRoom")) {
            // a campaign (made with its chat and news rooms), not a channel of campaigns
            return FundItemFragment.getInstance(event.ID);
        } else if (event.isPlace() && event.Type == 1 && event.OriginalID == 3) {
            // a dining room, as the list's restaurant tile shows it
            return RestaurantPlaceItemFragment.newInstance(event);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (tabFragment != null && (data == null || !data.getBooleanExtra("handled", false))) {
            tabFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
