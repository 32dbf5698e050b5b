package com.garmeren.module.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.events.LoginSwitchEvent;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.testutil.Backend;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.BaseProfileAdapter;
import com.garmeren.module.cupid.fragment.CreateCupidProfileStepOneFragment;
import com.garmeren.module.cupid.fragment.HomeCollegeFragment;
import com.garmeren.module.cupid.fragment.HomeCupidFragment;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import android.widget.TextView;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.module.cupid.event.ShowPairEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The cupid home (a Style 70 channel page): its cards, the like button keeping
 * the top card (a post as a favourite, a profile as a like in the settings' likes channel), a
 * swipe's direction, and the filter screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CupidHomeTest {

    @Test
    public void theLikeButtonTakesTheTopCardAndKeepsItAsAFavourite() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("cupid@example.com", "Cleo", "Pid");
            AppConfiguration.get().favoriteId = 138529L;
            Event cupid = backend.channel("Meet people", "#Style=70");
            backend.post(cupid.ID, "Alex", "Likes hiking");
            backend.post(cupid.ID, "Sam", "Likes books");

            Fragment page = openPage(cupid);
            assertTrue(page instanceof HomeCupidFragment);
            final RecyclerView cards = (RecyclerView) page.getView().findViewById(R.id.list_view);
            TimelineBackend.await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2);

            BaseProfileAdapter stack = (BaseProfileAdapter) cards.getAdapter();
            final Chat top = (Chat) stack.getMData().get(0);
            page.getView().findViewById(R.id.right_btn).performClick();
            assertEquals(1, stack.getItemCount());
            assertTrue(stack.getMData().get(0) != top);
            final AtomicReference<Chat> kept = new AtomicReference<>();
            TimelineBackend.await(() -> {
                EventProxy.getInstance().command(138529L, ":", null, null, true, new CommandCallback() {
                    @Override
                    public void callback() {
                        for (Chat chat : chats) {
                            if (chat.ReferenceID != null && chat.ReferenceID.equals(top.ID)) {
                                kept.set(chat);
                            }
                        }
                    }
                });
                Thread.sleep(300);
                return kept.get() != null;
            });
            assertEquals(top.Title, kept.get().Title);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theLikeButtonOnAProfileCardSendsTheLikeToTheLikesChannel() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            User alex = backend.signUp("alex@example.com", "Alex", "Ray");
            Long alexProfile = AppConfiguration.get().PROFILE_ID;
            backend.signUp("cleo@example.com", "Cleo", "Pid");
            Event cupid = backend.channel("Meet people", "#Style=70");
            join(cupid.ID, alexProfile);

            Fragment page = openPage(cupid);
            final RecyclerView cards = (RecyclerView) page.getView().findViewById(R.id.list_view);
            TimelineBackend.await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 1);
            page.getView().findViewById(R.id.right_btn).performClick();
            TimelineBackend.await(() -> {
                for (Chat chat : TimelineBackend.chatsOf(AppConfiguration.get().likeId)) {
                    if (chat.Type == 71 && (":+" + alex.ID).equals(chat.Message)) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theButtonsTappedBeforeTheCardsLoadDoNothing() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("early@example.com", "Eve", "Early");
            Event cupid = backend.channel("Meet people", "#Style=70");
            backend.post(cupid.ID, "Alex", "Likes hiking");
            DaoCore.clearCache(); // the channel is not on the phone yet

            Fragment page = openPage(cupid);
            page.getView().findViewById(R.id.right_btn).performClick();
            page.getView().findViewById(R.id.left_btn).performClick();
            final RecyclerView cards = (RecyclerView) page.getView().findViewById(R.id.list_view);
            TimelineBackend.await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 1);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aPullOnTheCollegeHomeThatFailsStopsTheSpinner() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        Event colleges;
        try {
            backend.signUp("offline@example.com", "Olly", "Line");
            colleges = backend.channel("Colleges", "#Style=70", 23);
        } finally {
            backend.stop();
        }
        DaoCore.clearCache(); // offline, with nothing kept on the phone

        Fragment page = openPage(colleges);
        assertTrue(page instanceof HomeCollegeFragment);
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) page.getView().findViewById(R.id.refresh_pull_down_view);
        // a pull shows the spinner and asks the page to refresh
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        TimelineBackend.await(() -> !pull.isRefreshing());
    }

    /** Adds an item (a college, a profile) to a channel with ":+id", as the app's join does. */
    private static void join(long channelId, long itemId) throws Exception {
        final AtomicReference<Integer> joined = new AtomicReference<>();
        EventProxy.getInstance().command(channelId, ":+" + itemId, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                joined.set(ret);
            }
        });
        TimelineBackend.await(() -> joined.get() != null);
    }

    /** Opens a channel's page as the home's pager makes it. */
    private static Fragment openPage(Event channel) {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = new PageItemFragmentHelper(home, channel, 0, null, channel, null).getPagerItemFragmentHelper();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /** The title on the top card of a page, once the stack holds one card that is not the given. */
    private static String nextTopCard(Fragment page, String was) throws Exception {
        final RecyclerView cards = (RecyclerView) page.getView().findViewById(R.id.list_view);
        final AtomicReference<String> top = new AtomicReference<>();
        TimelineBackend.await(() -> {
            if (cards.getAdapter() == null || cards.getAdapter().getItemCount() != 1) {
                return false;
            }
            Object card = page instanceof HomeCupidFragment ? ((BaseProfileAdapter) cards.getAdapter()).getMData().get(0)
                    : ((com.garmeren.module.cupid.adapter.CollegeEventAdapter) cards.getAdapter()).getData().get(0);
            top.set(card instanceof Chat ? ((Chat) card).Title : ((Event) card).DeviceName);
            return !top.get().equals(was);
        });
        return top.get();
    }

    @Test
    public void aCollegeHomeWhoseViewIsMadeAgainShowsEachCollegeOnce() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("again@example.com", "Ann", "Again");
            Event colleges = backend.channel("Colleges", "#Style=70", 23);
            join(colleges.ID, backend.channel("North", "").ID);
            join(colleges.ID, backend.channel("South", "").ID);
            Fragment page = openPage(colleges);
            final RecyclerView cards = (RecyclerView) page.getView().findViewById(R.id.list_view);
            TimelineBackend.await(() -> cards.getAdapter().getItemCount() == 2);
            // the page goes to the back stack and comes back: the same page makes its view again
            page.getFragmentManager().beginTransaction().detach(page).commitNow();
            page.getFragmentManager().beginTransaction().attach(page).commitNow();
            final View view = page.getView();
            TimelineBackend.await(() -> view.findViewById(R.id.bottom_view).getVisibility() == View.VISIBLE);
            assertEquals(2, ((RecyclerView) view.findViewById(R.id.list_view)).getAdapter().getItemCount());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theCardsAfterTheForYouTagAreTheTagsNextPageOnBothHomes() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("tag@example.com", "Tia", "Tag");
            // one card a page; newest first: Bob, Alex (hiking), Sam, Ann (hiking)
            Event cupid = backend.channel("Meet people", "#Style=70#qb_count=1#JFY=:hiking");
            backend.post(cupid.ID, "Ann", "Likes hiking");
            backend.post(cupid.ID, "Sam", "Likes books");
            backend.post(cupid.ID, "Alex", "Likes hiking");
            backend.post(cupid.ID, "Bob", "Likes books");
            Fragment page = openPage(cupid);
            assertEquals("Bob", nextTopCard(page, null));
            ((ViewGroup) page.getView().findViewById(R.id.jfy_toggle_bar)).getChildAt(1).performClick();
            assertEquals("Alex", nextTopCard(page, "Bob"));
            // the pass takes the last card off, and the next page is the tag's
            page.getView().findViewById(R.id.left_btn).performClick();
            assertEquals("Ann", nextTopCard(page, "Alex"));

            // the same on the college home, where the last card goes with a swipe
            Event colleges = backend.channel("Colleges", "#Style=70#qb_count=1#JFY=:North", 23);
            for (String name : new String[]{"North Hill", "South Bay", "North Shore", "West End"}) {
                join(colleges.ID, backend.channel(name, "").ID);
            }
            page = openPage(colleges);
            assertEquals("West End", nextTopCard(page, null));
            ((ViewGroup) page.getView().findViewById(R.id.jfy_toggle_bar)).getChildAt(1).performClick();
            assertEquals("North Shore", nextTopCard(page, "West End"));
            swipeTopCard(page);
            assertEquals("North Hill", nextTopCard(page, "North Shore"));
        } finally {
            backend.stop();
        }
    }

    /** Swipes the top card of a page away to the left, as its touch helper does at a fling's end. */
    private static void swipeTopCard(Fragment page) {
        RecyclerView cards = (RecyclerView) page.getView().findViewById(R.id.list_view);
        ItemTouchHelper swipe = (ItemTouchHelper) cards.getItemDecorationAt(0);
        ((ItemTouchHelper.Callback) ReflectionHelpers.getField(swipe, "mCallback"))
                .onSwiped(cards.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
    }

    @Test
    public void theCollegesShownAllAfterAFilterThatMatchesNoneArePagedWithoutTheFilter() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("none@example.com", "Nan", "None");
            Event colleges = Backend.eventApi(TimelineBackend::await, null, Backend.params("title", "Colleges",
                    "transferinfo", "#Style=70#qb_count=1#dynActurl=1", "actionurl", "event://?q=ID>0", "startup", 23));
            join(colleges.ID, backend.channel("North", "").ID);
            join(colleges.ID, backend.channel("South", "").ID);
            Fragment page = openPage(colleges);
            assertEquals("South", nextTopCard(page, null));
            // a saved filter that no college meets: any kind, a SAT of 1000 to 1400, any distance
            AppConfiguration.get().cupid_college_type = 0;
            AppConfiguration.get().cupid_college_distance = 0;
            AppConfiguration.get().cupid_minSat = 1000;
            AppConfiguration.get().cupid_maxSat = 1400;
            page.getView().findViewById(R.id.filter_btn).performClick();
            Intent filterIntent = shadowOf(page.getActivity()).getNextStartedActivity();
            FilterHomeDataActivity filter = Robolectric.buildActivity(FilterHomeDataActivity.class, filterIntent).setup().get();
            shadowOf(filter).clickMenuItem(R.id.action_done);
            TimelineBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // the tip's Ok shows all the colleges again, and the last swipe brings the next of all
            TimelineBackend.confirm();
            assertEquals("South", nextTopCard(page, null));
            swipeTopCard(page);
            assertEquals("North", nextTopCard(page, "South"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theCupidQrShareAnsweredAfterThePageIsGoneIsDropped() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("qr@example.com", "Quin", "Code");
            Event cupid = backend.channel("Meet people", "#Style=70");
            backend.post(cupid.ID, "Alex", "Likes hiking");
            Fragment page = openPage(cupid);
            final View view = page.getView();
            nextTopCard(page, null);
            page.getFragmentManager().beginTransaction().remove(page).commitNow();
            assertEquals(Collections.emptyList(), thrownAfter(() -> view.findViewById(R.id.iv_qr_code).performLongClick()));
        } finally {
            backend.stop();
        }
    }

    /** Runs the action, then the main looper for a second, and gives what the request threads threw. */
    private static List<Throwable> thrownAfter(Runnable action) throws Exception {
        final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            action.run();
            final long settled = System.currentTimeMillis() + 1000;
            TimelineBackend.await(() -> System.currentTimeMillis() > settled);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        return thrown;
    }

    @Test
    public void theCollegeAnswersThatComeAfterThePageIsGoneAreDropped() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("late@example.com", "Lee", "Late");
            Event colleges = backend.channel("Colleges", "#Style=70", 23);
            join(colleges.ID, backend.channel("North", "").ID);
            Fragment page = openPage(colleges);
            final View view = page.getView();
            TimelineBackend.await(() -> ((RecyclerView) view.findViewById(R.id.list_view)).getAdapter().getItemCount() == 1);
            // the like, the share and the QR code's share are answered once the user has left
            page.getFragmentManager().beginTransaction().remove(page).commitNow();
            assertEquals(Collections.emptyList(), thrownAfter(() -> {
                view.findViewById(R.id.right_btn).performClick();
                view.findViewById(R.id.left_btn).performClick();
                view.findViewById(R.id.iv_qr_code).performLongClick();
            }));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aSwipeToTheLeftPassesAndTheLastSwipeAsksForMore() {
        final List<Object[]> swiped = new ArrayList<>();
        final boolean[] cleared = {false};
        List<String> data = new ArrayList<>(Arrays.asList("a", "b"));
        RecyclerView list = new RecyclerView(Robolectric.setupActivity(FragmentActivity.class));
        RecyclerView.Adapter adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new android.view.View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return data.size();
            }
        };
        CardItemTouchHelperCallback<String> callback = new CardItemTouchHelperCallback<>(adapter, data);
        callback.setOnSwipedListener(new OnSwipeListener<String>() {
            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, String item, int direction) {
                swiped.add(new Object[]{item, direction});
            }

            @Override
            public void onSwipedClear() {
                cleared[0] = true;
            }
        });
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        for (int direction : new int[]{ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT}) {
            list.measure(0, 0);
            list.layout(0, 0, 100, 1000);
            callback.onSwiped(list.findViewHolderForAdapterPosition(0), direction);
        }
        // the codes of the pass (1) and like (4) buttons
        assertEquals("a", swiped.get(0)[0]);
        assertEquals(CardItemTouchHelperCallback.SWIPED_LEFT, swiped.get(0)[1]);
        assertEquals(1, CardItemTouchHelperCallback.SWIPED_LEFT);
        assertEquals(4, CardItemTouchHelperCallback.SWIPED_RIGHT);
        assertEquals(CardItemTouchHelperCallback.SWIPED_RIGHT, swiped.get(1)[1]);
        assertTrue(cleared[0]);
    }

    public static class FilterCatcher {
        FilterRefresh got;

        @Subscribe
        public void whenFilter(FilterRefresh event) {
            got = event;
        }
    }

    @Test
    public void theFilterScreenSendsGenderAgesAndDistance() {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FilterHomeDataActivity.goActivty(home, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        FilterHomeDataActivity filter = Robolectric.buildActivity(FilterHomeDataActivity.class, intent).setup().get();
        filter.findViewById(R.id.gender_female).performClick();
        ((EditText) filter.findViewById(R.id.min_age_edit)).setText("25");
        ((EditText) filter.findViewById(R.id.max_age_edit)).setText("35");
        ((EditText) filter.findViewById(R.id.distance_edit)).setText("5");
        FilterCatcher catcher = new FilterCatcher();
        EventBus.getBus().register(catcher);
        shadowOf(filter).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getBus().unregister(catcher);
        assertEquals(2, catcher.got.gender);
        assertEquals(25, catcher.got.minAge);
        assertEquals(35, catcher.got.maxAge);
        assertEquals(5000, catcher.got.distance);
        assertTrue(filter.isFinishing());
    }

    private static Event college(long id, String name, int type, int sat) {
        Event college = new Event();
        college.ID = id;
        college.DeviceName = name;
        college.InviteFlag = type;
        college.TotalLike = sat;
        return college;
    }

    @Test
    public void theMapDetailStacksTheCollegesFromThePickedOneAndItsFilterKeepsTheMatches() throws Exception {
        List<Event> colleges = Arrays.asList(college(1, "North", 1, 1200), college(2, "East", 2, 1300),
                college(3, "South", 1, 1350), college(4, "West", 1, 1500));
        FragmentActivity map = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goEvent(map, colleges, colleges.get(1));
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        ContainerActivity detail = controller.get();
        RecyclerView cards = (RecyclerView) detail.findViewById(R.id.list_view);
        assertEquals(3, cards.getAdapter().getItemCount());

        // the map's filter is not saved: public colleges with a SAT of 1000 to 1400
        AppConfiguration.get().cupid_college_type = 1;
        AppConfiguration.get().cupid_minSat = 1000;
        AppConfiguration.get().cupid_maxSat = 1400;
        detail.findViewById(R.id.filter_btn).performClick();
        Intent filterIntent = shadowOf(detail).getNextStartedActivity();
        FilterHomeDataActivity filter = Robolectric.buildActivity(FilterHomeDataActivity.class, filterIntent).setup().get();
        shadowOf(filter).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cards.getAdapter().getItemCount());

        // a turn restores the stack with its colleges; the old page's QR share, answered after, is dropped
        View qr = detail.findViewById(R.id.iv_qr_code);
        controller.recreate();
        assertEquals(Collections.emptyList(), thrownAfter(qr::performLongClick));
    }

    public static class StepCatcher {
        LoginSwitchEvent got;

        @Subscribe
        public void whenStep(LoginSwitchEvent event) {
            got = event;
        }
    }

    @Test
    public void aSexThatCannotBeSavedKeepsTheFirstProfileStep() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("offline.sex@example.com", "Sky", "Step");
        } finally {
            backend.stop();
        }
        FragmentActivity login = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment step = CreateCupidProfileStepOneFragment.newInstance("Sky", "Step", null, "1800352");
        login.getSupportFragmentManager().beginTransaction().add(android.R.id.content, step).commitNow();
        StepCatcher catcher = new StepCatcher();
        EventBus.getBus().register(catcher);
        ((RadioButton) step.getView().findViewById(R.id.rbn_check_one)).setChecked(true);
        final long settled = System.currentTimeMillis() + 1000;
        TimelineBackend.await(() -> System.currentTimeMillis() > settled);
        EventBus.getBus().unregister(catcher);
        assertNull(catcher.got);
    }

    @Test
    public void allTriviaAnswersRightMakeAPair() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("pair@example.com", "Pat", "Pair");
            // the trivia's container (here one opened on the cupid map) shows the pair when the
            // last trivia card posts it
            FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            Event north = college(1, "North", 1, 1200);
            ActivityHelper.goEvent(from, Arrays.asList(north), north);
            ContainerActivity trivia = Robolectric.buildActivity(ContainerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
            EventBus.getBus().post(new ShowPairEvent(3, 3, backend.user.ID, backend.user.ID, 1001L));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("It's a match", ((TextView) trivia.findViewById(R.id.pair_title_tv)).getText().toString());
            assertEquals("3 question right, 0 wrong", ((TextView) trivia.findViewById(R.id.pair_num_tv)).getText().toString());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aPairStillShowsWhenTheFacesCannotBeLoaded() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        User user;
        try {
            user = backend.signUp("away@example.com", "Al", "Away");
        } finally {
            backend.stop();
        }
        DaoCore.clearCache(); // offline, with no profile kept on the phone
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Event north = college(1, "North", 1, 1200);
        ActivityHelper.goEvent(from, Arrays.asList(north), north);
        ContainerActivity trivia = Robolectric.buildActivity(ContainerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        EventBus.getBus().post(new ShowPairEvent(3, 2, user.ID, user.ID, 1001L));
        // the profile lookups fail at once; the result stays on the screen
        final long settled = System.currentTimeMillis() + 1000;
        TimelineBackend.await(() -> System.currentTimeMillis() > settled);
        assertEquals("Sorry, so close", ((TextView) trivia.findViewById(R.id.pair_title_tv)).getText().toString());
    }

    @Test
    public void aPairShowsTheChannelsBottomAdsToAnAccountMadeOnAnEarlierDay() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("ads@example.com", "Ada", "Pair");
            Event trivia = backend.channel("Trivia", "#bottomAds=1");
            // the account was made the day before: its profile as the backend stand-in keeps it
            Object store = ReflectionHelpers.getField(((Backend) ReflectionHelpers.getField(backend, "backend")).server, "store");
            JsonObject profile = ReflectionHelpers.callInstanceMethod(store, "profileOf", ClassParameter.from(long.class, backend.user.ID));
            profile.addProperty("CreateTime", System.currentTimeMillis() - 24 * 3600 * 1000L);
            FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            Event north = college(1, "North", 1, 1200);
            ActivityHelper.goEvent(from, Arrays.asList(north), north);
            final ContainerActivity pair = Robolectric.buildActivity(ContainerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
            EventBus.getBus().post(new ShowPairEvent(3, 3, backend.user.ID, backend.user.ID, trivia.ID));
            TimelineBackend.await(() -> {
                View ads = pair.findViewById(R.id.ads_layout);
                return ads != null && ads.getVisibility() == View.VISIBLE;
            });
        } finally {
            backend.stop();
        }
    }
}
