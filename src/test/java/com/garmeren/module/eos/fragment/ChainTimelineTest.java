package com.garmeren.module.eos.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The on-chain timeline: a channel page with an onChain contract (as a tab's page helper makes it)
 * lists the stories the contract holds for the channel's accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ChainTimelineTest {
    private TimelineBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        ChainPage.reset();
        backend.signUp("timeline@example.com", "Tim", "Line");
        AppConfiguration.get().EOS_ACCOUNT_NAME = "tim123451234";
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static final String STORIES = "{\"result\":[{\"id\":\"21\",\"owner\":\"bob123451234\",\"refid\":\"0\",\"channelid\":0,\"msg\":\"{\\\"description\\\":\\\"hello chain\\\"}\",\"uri\":\"\"},"
            + "{\"id\":\"22\",\"owner\":\"bob123451234\",\"refid\":\"0\",\"channelid\":0,\"msg\":\"second\",\"uri\":\"http://s3/p.jpg\"}]}";

    @Test
    public void anOnChainPageListsTheStoriesOfItsAccounts() throws Exception {
        RecyclerView list = openStoriesOfBob("", STORIES);
        assertTrue(texts(list).contains("hello chain"));
    }

    @Test
    public void aSubmittedSearchShowsTheMatchingStoriesOfThePagesAccounts() throws Exception {
        RecyclerView list = openStoriesOfBob(" #localconstellation #itext=Search #itextLocalOnly", "{\"result\":[]}");

        // bob posts two stories, then the user searches the page for "hello"
        EditText searchBox = (EditText) list.findViewById(R.id.search_box);
        searchBox.setText("hello");
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ChainPage.answer(".story('cybstory11').get_posts([\"bob123451234\"],1000)", STORIES);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertTrue(texts(list).contains("hello chain"));
        assertFalse(texts(list).contains("second"));
    }

    /** Opens a page of the stories of bob123451234 (with more transferinfo) as a tab's page helper makes it, and answers its chain call with logged; returns its laid-out list. */
    private RecyclerView openStoriesOfBob(String moreInfo, String logged) throws Exception {
        Event page = Backend.eventApi(TimelineBackend::await, null, Backend.params("title", "Stories",
                "transferinfo", "#onChain=cybstory11 #onChainAccount=bob123451234" + moreInfo, "radius", 7));

        DefaultActivity tab = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        Fragment fragment = new PageItemFragmentHelper(tab, page, 0, null, null, null).getPagerItemFragmentHelper();
        assertTrue(fragment instanceof ChainSectionFragment);
        tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        TimelineBackend.await(() -> ChainPage.pending() > 0);
        ChainPage.answer(".story('cybstory11').get_posts([\"bob123451234\"],1000)", logged);
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list_view);
        TimelineBackend.await(() -> list.getAdapter().getItemCount() >= 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
