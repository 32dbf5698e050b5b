package com.garmeren.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Browsing a channel's list (SectionFragment inside the channel's tabs): the backend's posts are
 * listed a page at a time, pulling down shows a new post, scrolling to the end pages in older
 * ones, and the search row finds a post by its words.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeChannelsTest {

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

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (Entry entry : ((MainListAdapter) list.getAdapter()).list) {
            if (entry instanceof Chat) {
                titles.add(entry.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void channelListsRefreshesPagesAndSearches() throws Exception {
        Event channel = backend.channel("News", "#itext=Search news #qb_count=3");
        for (int i = 1; i <= 4; i++) {
            backend.post(channel.ID, "Post " + i, "about " + (i == 2 ? "lemons" : "apples"));
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        intent.putExtra("eventId", channel.ID);
        EventTimelineActivity activity = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        final RecyclerView[] list = new RecyclerView[1];
        TimelineBackend.await(() -> {
            list[0] = activity.findViewById(R.id.list_view);
            return list[0] != null && list[0].getAdapter() != null && titles(list[0]).size() == 3;
        });
        assertEquals("Post 4", titles(list[0]).get(0));

        // Scrolling to the end pages in the oldest post.
        list[0].measure(0, 0);
        list[0].layout(0, 0, 480, 800);
        list[0].scrollBy(0, 2000);
        TimelineBackend.await(() -> titles(list[0]).contains("Post 1"));

        // Pulling down shows what was posted since.
        backend.post(channel.ID, "Post 5", "fresh");
        SectionFragment section = (SectionFragment) findSection(activity);
        section.refreshView(true);
        TimelineBackend.await(() -> titles(list[0]).size() > 0 && "Post 5".equals(titles(list[0]).get(0)));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_pull_down_view);
        assertTrue(refresh != null);

        // The search row opens the search screen, which finds the post about lemons.
        activity.findViewById(R.id.search_box).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ((EditText) searchActivity.findViewById(R.id.search_box)).setText("lemons");
        final RecyclerView results = searchActivity.findViewById(R.id.list_view);
        TimelineBackend.await(() -> titles(results).contains("Post 2"));
        assertEquals(1, titles(results).size());
    }

    private static android.support.v4.app.Fragment findSection(EventTimelineActivity activity) {
        for (android.support.v4.app.Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            for (android.support.v4.app.Fragment page : tab.getChildFragmentManager().getFragments()) {
                if (page instanceof SectionFragment) {
                    return page;
                }
            }
        }
        throw new AssertionError("no section");
    }
}
