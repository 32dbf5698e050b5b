package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening a channel (ActivityHelper.goEvent) shows it on its own screen with its menu's
 * channels as tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTabsTest {

    private TimelineBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        backend.signUp("ann@example.com", "Ann", "Lee");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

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
}
