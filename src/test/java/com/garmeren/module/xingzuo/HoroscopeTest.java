package com.garmeren.module.xingzuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.fragments.PagerFragment;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.linglongcat.events.PopFishEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The horoscope: the trend tab of the main screen (the constellations the user holds on the chain),
 * the space with its meteor showers (started by the FishAlarm or by the user) and the calculation
 * pager of the constellations.
 */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {

    /** A tap on the button opens the calculation of Leo (symbol 5) of level 3. */
    private static Intent assertTapOpensLeosCalculation(FragmentActivity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        Intent calculate = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContainerActivity.FRAGMENT_CALCULATE, calculate.getIntExtra("flag", 0));
        assertEquals(5, calculate.getIntExtra("symbol", 0));
        assertEquals(3, calculate.getIntExtra("radius", 0));
        return calculate;
    }

    private static Chat meteorite(long channelId, String title) throws Exception {
        return TimelineBackend.postFields(channelId, "title", title, "type", 1, "points", 5);
    }

    @Test
    @Config(shadows = ChainPage.Recorder.class)
    public void theTrendTabShowsTheHeldConstellationAndOpensItsCalculation() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            ChainPage.reset();
            backend.signUp("trend@example.com", "Tara", "Trend");
            AppConfiguration.get().EOS_ACCOUNT_NAME = "tara12341234";
            PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                    .putString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "5Ktrend").commit();
            AppConfiguration.get().freeClaimId = backend.channel("Horoscopes", "#onChain=cybzodiac11").ID;
            Event trend = backend.channel("Fortune", "#localFortune=1");
            AppConfiguration.get().homeId = trend.ID;

            // the tab as the system makes it again (a rotation): it keeps its channel
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ChainPage.await(() -> ChainPage.pending() > 0);
            controller.recreate();
            MainActivity main = controller.get();
            ChainPage.await(() -> ChainPage.pending() > 1);
            // the chain holds Leo (symbol 5) of level 3 for the user
            for (int i = 0; i < 2; i++) {
                ChainPage.answer(".zodiac('cybzodiac11').get_zodiac_by_account('tara12341234',100)",
                        "{\"result\":[{\"id\":7,\"symbol\":5,\"level\":3,\"gene\":\"a1b2\",\"birth\":\"0\",\"owner\":\"tara12341234\",\"data\":\"{}\"}]}");
            }
            final TextView sign = (TextView) main.findViewById(R.id.text_constellation);
            TimelineBackend.await(() -> sign.getText().toString().startsWith("Leo"));
            assertEquals("Calculate", ((TextView) main.findViewById(R.id.calculate_btn)).getText().toString());

            // the calculation pages the twelve signs' fortunes of the day, open on Leo, the only one unlocked
            ContainerActivity calculate = Robolectric.buildActivity(ContainerActivity.class,
                    assertTapOpensLeosCalculation(main, R.id.calculate_btn)).setup().get();
            HVViewPager pager = (HVViewPager) calculate.findViewById(R.id.calculate_pager);
            pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 1000, 2000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(12, pager.getAdapter().getCount());
            assertEquals(4, pager.getCurrentItem());
            int unlocked = 0;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(R.id.lock_layout).getVisibility() == View.GONE) {
                    unlocked++;
                    assertTrue(((TextView) pager.getChildAt(i).findViewById(R.id.text_career)).getText().length() > 0);
                    assertEquals("Yesterday", ((TextView) pager.getChildAt(i).findViewById(R.id.tv_yestoday)).getText().toString());
                    assertEquals("Tomorrow", ((TextView) pager.getChildAt(i).findViewById(R.id.tv_tomorrow)).getText().toString());
                    // today, the chosen day, in violet; the other days dark
                    int violet = calculate.getResources().getColor(R.color.icon_violet), fore = calculate.getResources().getColor(R.color.fore);
                    assertEquals(violet, ((TextView) pager.getChildAt(i).findViewById(R.id.tv_today)).getCurrentTextColor());
                    assertEquals(fore, ((TextView) pager.getChildAt(i).findViewById(R.id.tv_yestoday)).getCurrentTextColor());
                    assertEquals(fore, ((TextView) pager.getChildAt(i).findViewById(R.id.tv_tomorrow)).getCurrentTextColor());
                }
            }
            assertEquals(1, unlocked);
        } finally {
            backend.stop();
        }
    }

    @Test
    @Config(shadows = ChainPage.Recorder.class)
    public void aSignNotHeldIsARedeemCardAndAHeldOneAConstellationCard() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            ChainPage.reset();
            backend.signUp("cards@example.com", "Carl", "Cards");
            AppConfiguration.get().EOS_ACCOUNT_NAME = "carl12341234";
            // a paged channel of the user's Leo (Rank 105) from the chain (Radius 102)
            Event leo = Backend.eventApi(TimelineBackend::await, null, Backend.params("title", "My Leo",
                    "transferinfo", "#timelineStyle=1 #onChain=cybzodiac11", "radius", 102, "rank", 105));
            Intent open = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class).putExtra("eventId", leo.ID);
            EventTimelineActivity channel = Robolectric.buildActivity(EventTimelineActivity.class, open).setup().get();
            ChainPage.await(() -> ChainPage.pending() > 0);
            ChainPage.answer(".get_zodiac_by_account('carl12341234',100)", "{\"result\":[]}");
            TimelineBackend.await(() -> channel.findViewById(R.id.redeem_btn) != null);
            channel.findViewById(R.id.redeem_btn).performClick();
            TimelineBackend.await(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(channel.getString(R.string.insufficent_point), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            ShadowDialog.getLatestDialog().dismiss();

            // once the chain holds Leo (level 3), the page is its card, which opens its calculation
            List<android.support.v4.app.Fragment> all = new ArrayList<>(channel.getSupportFragmentManager().getFragments());
            for (int i = 0; i < all.size(); i++) {
                all.addAll(all.get(i).getChildFragmentManager().getFragments());
            }
            ((PagerFragment) all.stream().filter(f -> f instanceof PagerFragment).findFirst().get()).loadData(true, null);
            ChainPage.answer(".get_zodiac_by_account('carl12341234',100)",
                    "{\"result\":[{\"id\":7,\"symbol\":5,\"level\":3,\"gene\":\"a1b2\",\"birth\":\"0\",\"owner\":\"carl12341234\",\"data\":\"{\\\"name\\\":\\\"Leo\\\"}\"}]}");
            TimelineBackend.await(() -> channel.findViewById(R.id.fav_btn) != null);
            assertEquals("Leo # 7", ((TextView) channel.findViewById(R.id.title_view)).getText().toString());
            assertTapOpensLeosCalculation(channel, R.id.fav_btn);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theAlarmStartsAShowerWhoseCaughtMeteoriteIsClaimedAndTheUserCanRestartIt() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("star@example.com", "Stella", "Gazer");
            Event shower = backend.channel("Meteors", "");
            final Chat rock = meteorite(shower.ID, "Rock");
            Event space = backend.channel("Space", "#irc=" + shower.ID + "#ircInterval=60#ircMax=1");

            FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            ContainerActivity.goSpace(home, space.ID, "Space", 3);
            ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            final TextView points = (TextView) screen.findViewById(R.id.points_view);
            TimelineBackend.await(() -> points.getText().length() > 0);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();

            // the repeating alarm's broadcast starts a round
            screen.sendBroadcast(new Intent(SpaceFragment.ACTION_ALARM));
            final ViewGroup falling = (ViewGroup) screen.findViewById(R.id.falling_layout);
            TimelineBackend.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return falling.getChildCount() > 0;
            });

            falling.getChildAt(0).performClick();
            final AtomicReference<List<Comment>> claims = new AtomicReference<>();
            TimelineBackend.await(() -> {
                CommentProxy.getInstance().getList(rock.FollowingID, rock.ID, 6, null, true, null, null, new CommentListCallback() {
                    @Override
                    public void callback(List<Comment> comments) {
                        if (comments.size() > 0) {
                            claims.set(comments);
                        }
                    }
                });
                Thread.sleep(200);
                return claims.get() != null;
            });
            assertEquals(1, claims.get().size());

            // the user starts one too, and the alarm is set to repeat
            screen.findViewById(R.id.restart).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
            List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
            assertEquals(1, set.size());
            ShadowAlarmManager.ScheduledAlarm alarm = set.get(0);
            assertEquals(60 * 1001L, alarm.getIntervalMs());
            assertEquals(SpaceFragment.ACTION_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());

            // once the user's round is over, the alarm's first ring (the user's round) aside, it starts rounds again
            TimelineBackend.await(() -> screen.findViewById(R.id.progress_bar_layout).getVisibility() == View.GONE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            assertEquals(0, falling.getChildCount());
            screen.sendBroadcast(new Intent(SpaceFragment.ACTION_ALARM));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.sendBroadcast(new Intent(SpaceFragment.ACTION_ALARM));
            TimelineBackend.await(() -> falling.getChildCount() > 0);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aSpaceWithoutShowersOpensAndItsStartButtonStartsNone() throws Exception {
        TimelineBackend backend = TimelineBackend.start();
        try {
            backend.signUp("calm@example.com", "Cal", "Sky");
            Event space = backend.channel("Calm space", "");

            FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            ContainerActivity.goSpace(home, space.ID, "Calm space", 3);
            ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            final TextView points = (TextView) screen.findViewById(R.id.points_view);
            TimelineBackend.await(() -> points.getText().length() > 0);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();

            screen.findViewById(R.id.restart).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
            assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
            // nor does the alarm another screen set
            EventBus.getBus().post(new PopFishEvent());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.text_info).getVisibility());
        } finally {
            backend.stop();
        }
    }
}
