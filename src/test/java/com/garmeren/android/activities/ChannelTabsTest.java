package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.EnterTextFragment;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opening a channel (ActivityHelper.goEvent) shows it on its own screen with its menu's
 * channels as tabs; a channel's add button that asks for a title makes what it names.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTabsTest {

    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("ann@example.com", "Ann", "Lee");

    @Test
    public void channelOpensWithItsTabs() throws Exception {
        Event discover = new Event();
        discover.ID = 1002L;
        Activity home = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goEvent(home, discover);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(EventTimelineActivity.class.getName(), open.getComponent().getClassName());

        final EventTimelineActivity channel = Robolectric.buildActivity(EventTimelineActivity.class, open).setup().get();
        final ViewPager[] pager = new ViewPager[1];
        TimelineBackend.await(() -> {
            pager[0] = channel.findViewById(R.id.container);
            return pager[0] != null && pager[0].getAdapter() != null && pager[0].getAdapter().getCount() == 2;
        });
        assertEquals("Latest", pager[0].getAdapter().getPageTitle(0));
        assertEquals("Pictures", pager[0].getAdapter().getPageTitle(1));
        assertEquals("Discover", channel.getTitle().toString());
    }

    @Test
    public void aChannelWhoseMenuIsEmptyShowsItselfAsItsOnePage() throws Exception {
        Event clubs = backend.channel("Clubs", "");
        Event pages = Backend.eventApi(TimelineBackend::await, null, Backend.params("title", "Club pages", "fromid", clubs.ID));
        clubs = Backend.eventApi(TimelineBackend::await, clubs.ID, Backend.params("transferinfo", "#jMenu=" + pages.ID));
        Activity home = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goEvent(home, clubs);
        final EventTimelineActivity channel = Robolectric.buildActivity(EventTimelineActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        final ViewPager[] pager = new ViewPager[1];
        TimelineBackend.await(() -> {
            pager[0] = channel.findViewById(R.id.container);
            return pager[0] != null && pager[0].getAdapter() != null && pager[0].getAdapter().getCount() == 1;
        });
        assertEquals("Clubs", pager[0].getAdapter().getPageTitle(0));
    }

    @Test
    public void aChannelsAddButtonAsksForATitle() throws Exception {
        // rtapi: the right button asks for a title (EnterTextFragment) and sends the api call with it
        Event clubs = backend.channel("Clubs", "#rtapi=action=addEvent&title=$t#rtform=New_club");
        Activity home = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goEvent(home, clubs);
        final EventTimelineActivity channel = Robolectric.buildActivity(EventTimelineActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TimelineBackend.await(() -> channel.findViewById(R.id.top_right_btn) != null
                && channel.findViewById(R.id.top_right_btn).getVisibility() == View.VISIBLE);
        channel.findViewById(R.id.top_right_btn).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(channel).getNextStartedActivityForResult();
        final ContainerActivity enter = Robolectric.buildActivity(ContainerActivity.class, ask.intent).setup().get();
        assertTrue(enter.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EnterTextFragment);

        // an empty title is refused
        shadowOf(enter).clickMenuItem(R.id.action_done);
        assertEquals(enter.getString(R.string.tip_please_enter_text), ShadowToast.getTextOfLatestToast());
        assertFalse(enter.isFinishing());

        ((EditText) enter.findViewById(R.id.text_box)).setText("Book club");
        shadowOf(enter).clickMenuItem(R.id.action_done);
        assertTrue(enter.isFinishing());
        shadowOf(channel).receiveResult(ask.intent, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
        TimelineBackend.await(() -> {
            for (Event made : channelsOfMine()) {
                if ("Book club".equals(made.getTitle())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The channels on the user's profile. */
    private static List<Event> channelsOfMine() throws Exception {
        final AtomicReference<List<Event>> got = new AtomicReference<>();
        EventProxy.getInstance().command(AppConfiguration.get().PROFILE_ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                got.set(ret == 1 ? new ArrayList<>(events) : new ArrayList<Event>());
            }
        });
        TimelineBackend.await(() -> got.get() != null);
        return got.get();
    }
}
