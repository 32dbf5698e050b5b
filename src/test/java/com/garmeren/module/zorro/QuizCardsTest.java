package com.garmeren.module.zorro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.gram.GramPageAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/**
 * The quiz cards: the timed answer cards of a quiz-bank channel's card pager, the picture quiz
 * tiles of its list, and the landing page after the last card.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizCardsTest {
    private TimelineBackend backend;
    private FragmentActivity home;
    private EventTimelineActivity listScreen;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        backend.signUp("quiz@example.com", "Quinn", "Master");
        home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Chat quiz(long channelId, String title, int subType, String options, int answer) throws Exception {
        return TimelineBackend.postFields(channelId, "title", title, "type", 50, "subtype", subType,
                "extrainfo", options, "photoid", answer, "geocode", "0,0,0");
    }

    /** Opens the channel's card pager as its tab does and waits for the given number of cards. */
    private HVViewPager cardPager(Event channel, int cards) throws Exception {
        Fragment page = new PageItemFragmentHelper(home, channel, 0, null, channel, null).getPagerItemFragmentHelper();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        final HVViewPager pager = (HVViewPager) page.getView().findViewById(R.id.pager_view);
        TimelineBackend.await(() -> pager.getAdapter().getCount() == cards
                && ((GramPageAdapter) pager.getAdapter()).getCardViewAt(cards - 1) != null);
        return pager;
    }

    /** Opens the channel's list as goEvent does and waits until it lists the chat. */
    private RecyclerView channelList(Event channel, Chat chat) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class);
        intent.putExtra("eventId", channel.ID);
        listScreen = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        final RecyclerView[] list = new RecyclerView[1];
        TimelineBackend.await(() -> {
            list[0] = listScreen.findViewById(R.id.list_view);
            return list[0] != null && list[0].getAdapter() instanceof MainListAdapter && positionOf(list[0], chat) >= 0;
        });
        list[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list[0].layout(0, 0, 1080, 8000);
        return list[0];
    }

    private static int positionOf(RecyclerView list, Chat chat) {
        List<Entry> shows = ((MainListAdapter) list.getAdapter()).shows;
        for (int i = 0; i < shows.size(); i++) {
            if (shows.get(i) instanceof Chat && chat.ID.equals(((Chat) shows.get(i)).ID)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aQuizBankCardBuiltBesideTheCurrentOneShowsItsOwnQuestionNumber() throws Exception {
        Event bank = backend.channel("Quiz bank", "#timelineStyle=1 #qb_source=1", Event.STARTUP_QUIZ);
        quiz(bank.ID, "Two and two?", 2, "#1=four #2=five ", 1);
        quiz(bank.ID, "Sky colour?", 2, "#1=blue #2=green ", 1);

        HVViewPager pager = cardPager(bank, 2);
        assertEquals(0, pager.getCurrentItem());
        View second = ((GramPageAdapter) pager.getAdapter()).getCardViewAt(1);
        assertEquals(home.getString(R.string.question) + "2",
                ((TextView) second.findViewById(R.id.username_text)).getText().toString());
    }

    @Test
    public void aTrueFalseQuizThatRunsOutOfTimeMarksItsAnswerOnTheYesNoBars() throws Exception {
        Event bank = backend.channel("Quiz bank", "#timelineStyle=1 #qb_source=1", Event.STARTUP_QUIZ);
        quiz(bank.ID, "The sky is green", 1, "#1=The+sky+is+green #2=true #3=false ", 3);

        HVViewPager pager = cardPager(bank, 1);
        View card = ((GramPageAdapter) pager.getAdapter()).getCardViewAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_yes_or_no).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        // no answer was given: the right one, false, is marked on the no bar
        assertNotNull("the no bar is not marked", ((ImageView) card.findViewById(R.id.percentage_option6)).getDrawable());
        assertNull("the yes bar is marked", ((ImageView) card.findViewById(R.id.percentage_option5)).getDrawable());
    }

    @Test
    public void aQuizBankCardTheViewerHadCommentedOnStillTakesTheirAnswer() throws Exception {
        Event bank = backend.channel("Quiz bank", "#timelineStyle=1 #qb_source=1", Event.STARTUP_QUIZ);
        Chat sum = quiz(bank.ID, "Two and two?", 2, "#1=four #2=five ", 1);
        // the viewer wrote under the question on its page before playing
        TimelineBackend.comment(sum, "Easy one");

        HVViewPager pager = cardPager(bank, 1);
        View card = ((GramPageAdapter) pager.getAdapter()).getCardViewAt(0);
        // the card looks for an earlier answer of the viewer's among the question's comments
        final long settled = System.currentTimeMillis() + 1000;
        TimelineBackend.await(() -> System.currentTimeMillis() > settled);
        card.findViewById(R.id.option1_text).performClick();
        assertNotNull("the pick is not marked", ((ImageView) card.findViewById(R.id.percentage_option1)).getDrawable());
        TimelineBackend.await(() -> TimelineBackend.chat(sum.ID).VoteNumber == 1);
    }

    @Test
    public void aQuizTileRecycledForAnotherQuizTakesAVoteOnThatQuiz() throws Exception {
        Event bank = backend.channel("Picture quizzes", "#qb_source=1", Event.STARTUP_QUIZ);
        Chat cats = quiz(bank.ID, "Which cat?", 2, "#1=http://localhost:1/a.jpg #2=http://localhost:1/b.jpg ", 1);
        Chat dogs = quiz(bank.ID, "Which dog?", 2, "#1=http://localhost:1/c.jpg #2=http://localhost:1/d.jpg ", 1);
        RecyclerView list = channelList(bank, cats);
        BaseViewHolder holder = (BaseViewHolder) list.findViewHolderForAdapterPosition(positionOf(list, dogs));
        TextView firstPicture = (TextView) holder.itemView.findViewById(R.id.precentTv1);
        firstPicture.performClick();
        TimelineBackend.await(() -> "100.0%".equals(firstPicture.getText().toString()));

        // scrolled on, the list shows the other quiz in the same tile
        ((MainListAdapter) list.getAdapter()).onBindViewHolder(holder, positionOf(list, cats));
        assertEquals("Which cat?", ((TextView) holder.itemView.findViewById(R.id.question_text_photo_poll)).getText().toString());
        firstPicture.performClick();
        assertNull("the tap opened a screen instead of voting", shadowOf(listScreen).getNextStartedActivity());
        TimelineBackend.await(() -> TimelineBackend.chat(cats.ID).VoteNumber == 1);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeAVotedPictureShowsItsOwnShareOfTheVotes() throws Exception {
        Event bank = backend.channel("Picture quizzes", "#qb_source=1", Event.STARTUP_QUIZ);
        Chat cats = quiz(bank.ID, "Which cat?", 2, "#1=http://localhost:1/a.jpg #2=http://localhost:1/b.jpg ", 1);
        RecyclerView list = channelList(bank, cats);
        View tile = list.findViewHolderForAdapterPosition(positionOf(list, cats)).itemView;
        // in landscape the two pictures stand side by side, the second in the second place
        assertEquals(View.VISIBLE, tile.findViewById(R.id.photo_style2).getVisibility());
        TextView second = (TextView) tile.findViewById(R.id.precentTv2);
        second.performClick();
        TimelineBackend.await(() -> ((TextView) tile.findViewById(R.id.precentTv1)).getText().length() > 0);
        assertEquals("100.0%", second.getText().toString());
    }

    @Test
    public void inPortraitTheSecondPictureBelowTheFirstTakesTheVoteForItself() throws Exception {
        Event bank = backend.channel("Picture quizzes", "#qb_source=1", Event.STARTUP_QUIZ);
        Chat cats = quiz(bank.ID, "Which cat?", 2, "#1=http://localhost:1/a.jpg #2=http://localhost:1/b.jpg ", 1);
        RecyclerView list = channelList(bank, cats);
        View tile = list.findViewHolderForAdapterPosition(positionOf(list, cats)).itemView;
        // in portrait the second picture stands below the first, in the third place
        assertEquals(View.VISIBLE, tile.findViewById(R.id.photo_style3).getVisibility());
        TextView second = (TextView) tile.findViewById(R.id.precentTv3);
        second.performClick();
        TimelineBackend.await(() -> "100.0%".equals(second.getText().toString()));
        assertEquals(1, (int) TimelineBackend.chat(cats.ID).ShareCount);
    }

    @Test
    public void sharingFromALandingClosedBeforeTheAnswerComesDoesNothing() throws Exception {
        Event channel = backend.channel("Trivia", "#timelineStyle=1 #remindMe=See+you+tomorrow");
        Chat card = backend.post(channel.ID, "Last card", "");
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_VOTE_RECEIVE_TYPE, 30, channel.ID, card.ID, 1);
        ActivityController<ContainerActivity> controller =
                Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ContainerActivity landing = controller.get();
        TextView remindMe = (TextView) landing.findViewById(R.id.tv_info_remind);
        TimelineBackend.await(() -> remindMe.getText().length() > 0);

        landing.findViewById(R.id.share_vote_landing).performClick();
        // the answer is handed to the screen's thread, and the screen is closed before that runs it
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse("no answer came", shadowOf(Looper.getMainLooper()).isIdle());
        landing.finish();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(landing).getNextStartedActivity());
    }
}
