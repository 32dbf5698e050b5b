package com.garmeren.module.zorro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.PollSubmitActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.zorro.fragment.VoteLandingPageFragment;

import android.support.v4.app.Fragment;
import android.view.View;
import com.garmeren.android.fragments.CardFragment;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.gram.GramPageAdapter;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Polls and quizzes: one made from the channel's "addQuiz://" action and
 * published to the backend, the landing page after the last card with its next-day reminder, and
 * the daily reminder times.
 */
@RunWith(RobolectricTestRunner.class)
public class PollsAndQuizzesTest {
    private TimelineBackend backend;
    private Event channel;
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        backend.signUp("quiz@example.com", "Quinn", "Master");
        channel = backend.channel("Trivia", "#timelineStyle=1");
        home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Chat listedChat(final String title) throws Exception {
        final AtomicReference<Chat> found = new AtomicReference<>();
        EventProxy.getInstance().command(channel.ID, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                for (Chat chat : chats) {
                    if (title.equals(chat.Title)) {
                        found.set(chat);
                    }
                }
            }
        });
        TimelineBackend.await(() -> found.get() != null);
        return found.get();
    }

    @Test
    public void aTextQuizMadeFromTheAddQuizActionIsPublishedWithItsAnswer() throws Exception {
        ActivityHelper.executeActionCommand(home, channel, "addQuiz://?radius=0&selection=2&photoid=1");
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(PollSubmitActivity.class.getName(), form.getComponent().getClassName());
        PollSubmitActivity submit = Robolectric.buildActivity(PollSubmitActivity.class, form).setup().get();

        ((EditText) submit.findViewById(R.id.question_text_pull_et)).setText("Capital of France?");
        ((EditText) submit.findViewById(R.id.option1_text_pull_et)).setText("Paris ");
        ((EditText) submit.findViewById(R.id.option2_text_pull_et)).setText("Rome");
        submit.findViewById(R.id.select_image1).performClick();
        submit.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit.findViewById(R.id.publish_btn).performClick();
        TimelineBackend.await(submit::isFinishing);

        Chat quiz = listedChat("Capital of France?");
        assertEquals(50, (int) quiz.Type);
        assertEquals(2, (int) quiz.SubType);
        assertEquals("paris", quiz.getExtraInfo("1"));
        assertEquals("rome", quiz.getExtraInfo("2"));
        // the picked option is the answer
        assertEquals(1L, (long) quiz.PhotoID);
    }

    @Test
    public void aTextQuizRecreatedOnTheFormAndOnThePreviewIsStillPublishedWhole() throws Exception {
        ActivityHelper.executeActionCommand(home, channel, "addQuiz://?radius=0&selection=2&photoid=1");
        ActivityController<PollSubmitActivity> controller = Robolectric.buildActivity(PollSubmitActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        PollSubmitActivity submit = controller.recreate().get();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.select_image1).getVisibility());
        assertEquals(View.GONE, submit.findViewById(R.id.rl3).getVisibility());

        ((EditText) submit.findViewById(R.id.question_text_pull_et)).setText("Largest planet?");
        ((EditText) submit.findViewById(R.id.option1_text_pull_et)).setText("Mars");
        ((EditText) submit.findViewById(R.id.option2_text_pull_et)).setText("Jupiter");
        submit.findViewById(R.id.select_image2).performClick();
        submit.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PollSubmitActivity preview = controller.recreate().get();
        assertEquals("Largest planet?", ((TextView) preview.findViewById(R.id.question_text)).getText().toString());
        preview.findViewById(R.id.publish_btn).performClick();
        TimelineBackend.await(preview::isFinishing);

        Chat quiz = listedChat("Largest planet?");
        assertEquals(2, (int) quiz.SubType);
        assertEquals("mars", quiz.getExtraInfo("1"));
        assertEquals("jupiter", quiz.getExtraInfo("2"));
        assertEquals(2L, (long) quiz.PhotoID);
    }

    @Test
    public void aCancelledPickForTheFirstPhotoDoesNotFillItWithTheSecondPick() throws Exception {
        ActivityHelper.executeActionCommand(home, channel, "addQuiz://?radius=1&selection=2&photoid=1");
        PollSubmitActivity submit = Robolectric.buildActivity(PollSubmitActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View first = submit.findViewById(R.id.picture1_poll);
        View second = submit.findViewById(R.id.picture2_poll);

        first.performClick();
        shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        second.performClick();
        String photo = TimelineBackend.picture("second.jpg", 200, 200).getPath();
        shadowOf(submit).receiveResult(shadowOf(submit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("photos", new String[]{photo}));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(photo, second.getTag());
        assertNull(first.getTag());
    }

    @Test
    public void theLandingAfterTheLastCardRemindsTheNextDay() throws Exception {
        Chat card = backend.post(channel.ID, "Last card", "");
        ContainerActivity.go(home, ContainerActivity.FRAGMENT_VOTE_RECEIVE_TYPE, 30, channel.ID, card.ID, 1);
        ContainerActivity landing = Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(((CheckBox) landing.findViewById(R.id.cb_remind)).isChecked());

        AlarmManager alarms = (AlarmManager) landing.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        long inADay = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inADay) < 60000);
        assertEquals(VoteLandingPageFragment.ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

        // unticking the box drops the reminder, ticking it again sets it
        ((CheckBox) landing.findViewById(R.id.cb_remind)).setChecked(false);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        ((CheckBox) landing.findViewById(R.id.cb_remind)).setChecked(true);
        alarm = shadowOf(alarms).getNextScheduledAlarm();

        // the next day the reminder is a notification that opens the quiz channel
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) landing.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(ContainerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ContainerActivity.FRAGMENT_NOTIFICATION_TYPE, open.getIntExtra("flag", 0));
        assertEquals((long) channel.ID, open.getLongExtra("channelId", 0));
    }

    @Test
    public void chosenDailyTimesAreRemindedAMinuteEarlyFromNowOn() {
        String[] times = new String[24];
        for (int i = 0; i < times.length; i++) {
            times[i] = (i < 10 ? "0" + i : "" + i) + ":15";
        }
        ContainerActivity.goSetAlamrFragment(home, ContainerActivity.FRAGMENT_SET_ALAMR, channel.ID, 0L, times);
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.alamr_listView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 20000);
        assertEquals(24, list.getAdapter().getItemCount());
        int checked = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.alarm_check);
            checked += box.isChecked() ? 1 : 0;
            if (i == 9 && !box.isChecked()) {
                box.setChecked(true);
                checked++;
            }
        }
        assertTrue(checked >= 1);
        shadowOf(screen).clickMenuItem(R.id.action_done);

        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(checked, set.size());
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(14, at.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 24 * 60 * 60 * 1000L);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
        assertTrue(screen.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("listStr", "").contains("true"));
    }

    @Test
    public void theDailyReminderScreenStillSetsAlarmsAfterItIsRecreated() {
        ContainerActivity.goSetAlamrFragment(home, ContainerActivity.FRAGMENT_SET_ALAMR, channel.ID, 0L, new String[]{"07:15", "19:15"});
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.alamr_listView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            ((CheckBox) list.getChildAt(i).findViewById(R.id.alarm_check)).setChecked(true);
        }
        shadowOf(screen).clickMenuItem(R.id.action_done);

        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(screen.isFinishing());
    }

    private Chat quiz(long channelId, String title, String options, int answer) throws Exception {
        final AtomicReference<Chat> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("type", 50));
        params.add(new NameValue("subtype", 2));
        params.add(new NameValue("extrainfo", options));
        params.add(new NameValue("photoid", answer));
        params.add(new NameValue("geocode", "0,0,0"));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                made.set(chat);
            }
        });
        TimelineBackend.await(() -> made.get() != null);
        return made.get();
    }

    /** Opens the channel's quiz cards on the screen as its tab does and waits for the given number of cards. */
    private HVViewPager quizCards(FragmentActivity screen, Event cards, int count) throws Exception {
        Fragment page = new PageItemFragmentHelper(screen, cards, 0, null, cards, null).getPagerItemFragmentHelper();
        assertTrue(page instanceof CardFragment);
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        final HVViewPager pager = (HVViewPager) page.getView().findViewById(R.id.pager_view);
        TimelineBackend.await(() -> pager.getAdapter().getCount() == count);
        return pager;
    }

    /**
     * The viewer answers the channel's one quiz card with the option and then writes an ordinary
     * comment under the quiz, as its page does; the card as the cards show it when opened again.
     */
    private View answeredThenCommentedCard(Event cards, Chat quiz, int option) throws Exception {
        final HVViewPager first = quizCards(home, cards, 1);
        TimelineBackend.await(() -> ((GramPageAdapter) first.getAdapter()).getCardViewAt(0) != null);
        ((GramPageAdapter) first.getAdapter()).getCardViewAt(0).findViewById(option).performClick();
        TimelineBackend.await(() -> !TimelineBackend.commentsOf(quiz).isEmpty());
        TimelineBackend.comment(quiz, "Knew that one");

        final HVViewPager again = quizCards(Robolectric.buildActivity(FragmentActivity.class).setup().get(), cards, 1);
        TimelineBackend.await(() -> ((GramPageAdapter) again.getAdapter()).getCardViewAt(0) != null);
        return ((GramPageAdapter) again.getAdapter()).getCardViewAt(0);
    }

    @Test
    public void votesOnTheQuizCardsAreSentAndTheLastOneOpensTheLanding() throws Exception {
        Event cards = backend.channel("Quiz cards", "#timelineStyle=1", Event.STARTUP_QUIZ);
        final Chat first = quiz(cards.ID, "Two and two?", "#1=four #2=five ", 1);
        quiz(cards.ID, "Sky colour?", "#1=blue #2=green ", 1);

        final HVViewPager pager = quizCards(home, cards, 2);

        for (int card = 0; card < 2; card++) {
            final int at = card;
            TimelineBackend.await(() -> pager.getCurrentItem() == at);
            View current = ((GramPageAdapter) pager.getAdapter()).getCardViewAt(at);
            current.findViewById(R.id.option1_text).performClick();
            TimelineBackend.await(() -> shadowOf(home).peekNextStartedActivity() != null || at == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        TimelineBackend.await(() -> !TimelineBackend.commentsOf(first).isEmpty()); // the first card's answer is sent in the background
        List<Comment> answers = TimelineBackend.commentsOf(first);
        assertEquals(1, answers.size());
        assertEquals("1", answers.get(0).Message);

        Intent landing = shadowOf(home).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(ContainerActivity.FRAGMENT_VOTE_RECEIVE_TYPE, landing.getIntExtra("flag", 0));
        assertEquals(1, landing.getIntExtra("endingFlag", 0));
    }

    @Test
    public void aQuizCardAnsweredAndThenCommentedOnShowsTheAnswerWhenOpenedAgain() throws Exception {
        Event cards = backend.channel("Quiz cards", "#timelineStyle=1", Event.STARTUP_QUIZ);
        Chat quiz = quiz(cards.ID, "Two and two?", "#1=four #2=five ", 1);
        final View card = answeredThenCommentedCard(cards, quiz, R.id.option1_text);
        TimelineBackend.await(() -> "100.0%".equals(((TextView) card.findViewById(R.id.percent_option1)).getText().toString()));
    }

    @Test
    public void inTheCupidAppAVoteCardAnsweredAndThenCommentedOnShowsTheAnswerWhenOpenedAgain() throws Exception {
        Integer profile = AppConfiguration.get().appProfile;
        AppConfiguration.get().appProfile = 70;
        try {
            Event cards = backend.channel("Quiz cards", "#timelineStyle=1", Event.STARTUP_QUIZ);
            Chat quiz = quiz(cards.ID, "Two and two?", "#1=four #2=five ", 1);
            final View card = answeredThenCommentedCard(cards, quiz, R.id.tv_option1);
            final int right = home.getResources().getColor(R.color.sure_color1);
            TimelineBackend.await(() -> card.findViewById(R.id.tv_option1).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) card.findViewById(R.id.tv_option1).getBackground()).getColor() == right);
        } finally {
            AppConfiguration.get().appProfile = profile;
        }
    }
}
