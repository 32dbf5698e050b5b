package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.fragments.autoplay.AbstractAutoplayFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.widget.BaseViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Watching stories one after another (as the story bar opens them): each story is a page that
 * shows for its time and moves on; the last one closes the screen; the grid button lists them and
 * a tile plays one; the close button ends it early.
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

    /**
     * Pages follow the order of ids. Ready once there is one page per id.
     */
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
        // A type 51 chat with a file served by the backend under /s3.
        Chat first = media.post(channel.ID, "title", "Beach", "type", 51, "fileurl", media.backend.url("/s3/media/flash/a.jpg"));
        Chat second = media.post(channel.ID, "title", "Sunset", "type", 51, "fileurl", media.backend.url("/s3/media/flash/b.jpg"));
        AutoPlayActivity screen = open(first.ID, second.ID);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager_view);
        assertEquals(0, pager.getCurrentItem());

        // PAGE_DURATION plus a 500 ms margin moves past the first page's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractAutoplayFragment.PAGE_DURATION + 500));
        assertEquals(1, pager.getCurrentItem());
        assertFalse(screen.isFinishing());
        // When the last page's time runs out, the screen finishes instead of turning the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AbstractAutoplayFragment.PAGE_DURATION + 500));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theGridButtonListsTheStoriesAndATilePlaysOne() throws Exception {
        Event channel = media.channel("Stories", "");
        Chat first = media.post(channel.ID, "title", "Beach", "type", 51, "fileurl", media.backend.url("/s3/media/flash/a.jpg"));
        Chat second = media.post(channel.ID, "title", "Sunset", "type", 51, "fileurl", media.backend.url("/s3/media/flash/b.jpg"));
        AutoPlayActivity screen = open(first.ID, second.ID);
        screen.findViewById(R.id.grid_btn).performClick();
        final AtomicReference<PopupWindow> popup = new AtomicReference<>();
        media.await(() -> {
            popup.set(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
            // The popup's rows appear only after layout, so wait for both tiles.
            return popup.get() != null && MediaSupport.findView(popup.get().getContentView(), RecyclerView.class).getChildCount() == 2;
        });
        assertTrue(MediaSupport.shows(popup.get().getContentView(), "2 Streams"));

        MediaSupport.findView(popup.get().getContentView(), RecyclerView.class).getChildAt(1).findViewById(R.id.theme_view).performClick();
        // Moves the clock past DOUBLE_CLICK_TIME plus 100 ms before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseViewHolder.DOUBLE_CLICK_TIME + 100));
        Intent played = shadowOf(screen).getNextStartedActivity();
        assertEquals(HLSPlayerActivity.class.getName(), played.getComponent().getClassName());
        // The second tile (index 1) plays the second story. 0 is the default when the extra is
        // missing.
        assertEquals((long) second.ID, played.getLongExtra("chatId", 0));
        assertFalse(popup.get().isShowing());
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
