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
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.fund.holder.ChatMediaPageHolder;
import com.garmeren.module.zodiac.ZodiacPageHolder;

import org.junit.Rule;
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

    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("ann@example.com", "Ann", "Lee");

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

    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static EventTimelineActivity openChannel(Event channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        intent.putExtra("eventId", channel.ID);
        return Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
    }

    /** The first fragment of the class in the activity, its children included. */
    private static <T extends android.support.v4.app.Fragment> T find(EventTimelineActivity activity, Class<T> cls) {
        List<android.support.v4.app.Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            android.support.v4.app.Fragment fragment = all.get(i);
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
            if (fragment.isAdded()) {
                all.addAll(fragment.getChildFragmentManager().getFragments());
            }
        }
        return null;
    }

    @Test
    public void aPagedChannelSwipesThroughItsPostsAndPagesInMore() throws Exception {
        // timelineStyle 1 shows the channel as pages, qb_count at a time
        Event channel = backend.channel("Slides", "#timelineStyle=1 #qb_count=2");
        for (int i = 1; i <= 3; i++) {
            backend.post(channel.ID, "Slide " + i, "page " + i);
        }
        EventTimelineActivity activity = openChannel(channel);
        final PagerFragment[] pages = new PagerFragment[1];
        final HVViewPager[] pager = new HVViewPager[1];
        TimelineBackend.await(() -> {
            pages[0] = find(activity, PagerFragment.class);
            pager[0] = pages[0] == null || pages[0].getView() == null ? null : (HVViewPager) pages[0].getView().findViewById(R.id.pager_view);
            return pager[0] != null && pager[0].getAdapter() != null && pager[0].getAdapter().getCount() == 2;
        });
        assertTrue(shows(pager[0], "Slide 3"));

        // swiping to the last page pages in the older one
        pager[0].setCurrentItem(1);
        TimelineBackend.await(() -> pager[0].getAdapter().getCount() == 3);

        // pulling down shows what was posted since
        backend.post(channel.ID, "Slide 4", "new");
        pages[0].loadData(true, null);
        TimelineBackend.await(() -> shows(pager[0], "Slide 4"));
    }

    @Test
    public void aPagedZodiacIsOnItsZodiacPageAndAPostOnItsMediaPage() throws Exception {
        Event channel = backend.channel("Zoo", "#timelineStyle=1");
        backend.post(channel.ID, "Snap", "a photo");
        TimelineBackend.postFields(channel.ID, "title", "Ox", "type", "81", "subtype", "2", "extrainfo", "#gene=3a7f09c2#");
        EventTimelineActivity activity = openChannel(channel);
        final android.view.ViewGroup[] pager = new android.view.ViewGroup[1];
        TimelineBackend.await(() -> {
            PagerFragment pages = find(activity, PagerFragment.class);
            pager[0] = pages == null || pages.getView() == null ? null : (android.view.ViewGroup) pages.getView().findViewById(R.id.pager_view);
            return pager[0] != null && pager[0].getChildCount() == 2;
        });
        for (int i = 0; i < 2; i++) {
            android.view.View page = pager[0].getChildAt(i);
            String title = ((android.widget.TextView) page.findViewById(R.id.title_view)).getText().toString();
            assertTrue(title, title.startsWith("Ox") ? page.getTag() instanceof ZodiacPageHolder : page.getTag() instanceof ChatMediaPageHolder);
        }
    }

    @Test
    public void aSplitChannelPagesItsMenuChannelsPosts() throws Exception {
        // kMenuChannelMenuStyle 4: the menu channel's posts paged above, the channel's list below
        Event menu = backend.channel("Menu of the day", "");
        backend.post(menu.ID, "Soup", "tomato");
        backend.post(menu.ID, "Pie", "apple");
        Event channel = backend.channel("Cafe", "#kMenuChannelMenuStyle=4#kMenuChannel=" + menu.ID);
        EventTimelineActivity activity = openChannel(channel);
        final HVViewPager[] pager = new HVViewPager[1];
        TimelineBackend.await(() -> {
            EntryPagerFragment up = find(activity, EntryPagerFragment.class);
            pager[0] = up == null || up.getView() == null ? null : (HVViewPager) up.getView().findViewById(R.id.pager_view);
            return find(activity, SplitChannelFragment.class) != null && find(activity, SectionFragment.class) != null
                    && pager[0] != null && pager[0].getAdapter() != null && pager[0].getAdapter().getCount() == 2;
        });
        assertTrue(shows(pager[0], "Pie") && shows(pager[0], "Soup"));
    }

    @Test
    public void aChannelShowsItsBottomMenuWithoutATitle() throws Exception {
        // kMenuStyle 26 lays the menu channel's posts out as a bare bottom row, with no title
        Event menu = backend.channel("Specials", "");
        backend.post(menu.ID, "Soup", "tomato");
        Event channel = backend.channel("Diner", "#kMenu=" + menu.ID + " #kMenuStyle=26");
        backend.post(channel.ID, "Open late", "till two");
        EventTimelineActivity activity = openChannel(channel);
        final RecyclerView[] list = new RecyclerView[1];
        TimelineBackend.await(() -> {
            list[0] = activity.findViewById(R.id.list_view);
            return list[0] != null && list[0].getAdapter() instanceof MainListAdapter
                    && ((MainListAdapter) list[0].getAdapter()).kMenuObject != null && titles(list[0]).contains("Open late");
        });
        android.view.View row = ((MainListAdapter) list[0].getAdapter()).kMenuObject.contentView;
        row.measure(0, 0);
        row.layout(0, 0, 1080, 400);
        TimelineBackend.await(() -> ((RecyclerView) row).getAdapter().getItemCount() == 1);
        row.layout(0, 0, 1080, 400);
        assertTrue(shows(row, "Ann Lee"));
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
