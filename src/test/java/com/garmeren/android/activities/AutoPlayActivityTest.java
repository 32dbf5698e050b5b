package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.garmeren.android.R;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Watching stories one after another (as the story bar opens them): each story is a page that
 * shows for its time and moves on; the last one closes the screen; the close button ends it early.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPlayActivityTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("tom@example.com", "Tom", "Watcher");
    }

    @After
    public void tearDown() {
        media.stop();
    }

    private AutoPlayActivity open(long... ids) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        AutoPlayActivity.goPlay(host, ids);
        final AutoPlayActivity screen = Robolectric.buildActivity(AutoPlayActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        media.await(() -> ((ViewPager) screen.findViewById(R.id.pager_view)).getAdapter().getCount() == ids.length);
        return screen;
    }

    @Test
    public void storiesPlayOneAfterAnotherAndTheLastClosesTheScreen() throws Exception {
        Event channel = media.channel("Stories", "");
        Chat first = media.post(channel.ID, "title", "Beach", "type", 51, "fileurl", media.backend.url("/s3/media/flash/a.jpg"));
        Chat second = media.post(channel.ID, "title", "Sunset", "type", 51, "fileurl", media.backend.url("/s3/media/flash/b.jpg"));
        AutoPlayActivity screen = open(first.ID, second.ID);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager_view);
        assertEquals(0, pager.getCurrentItem());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractAutoplayFragment.PAGE_DURATION + 500));
        assertEquals(1, pager.getCurrentItem());
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractAutoplayFragment.PAGE_DURATION + 500));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCloseButtonEndsIt() throws Exception {
        Event channel = media.channel("Stories", "");
        Chat only = media.post(channel.ID, "title", "Beach", "type", 51, "fileurl", media.backend.url("/s3/media/flash/a.jpg"));
        AutoPlayActivity screen = open(only.ID);
        screen.findViewById(R.id.close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
