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

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.HVViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The horoscope space with its meteor showers (started by the FishAlarm or by
 * the user) and the calculation pager of the constellations.
 */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {

    private static Chat meteorite(long channelId, String title) throws Exception {
        return TimelineBackend.postFields(channelId, "title", title, "type", 1, "points", 5);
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
        } finally {
            backend.stop();
        }
    }

    @Test
    public void theCalculationPagerOpensOnTheClaimedConstellation() {
        List<Chat> yesterday = new ArrayList<>(), today = new ArrayList<>(), tomorrow = new ArrayList<>();
        for (int sign = 0; sign < 12; sign++) {
            for (List<Chat> day : new List[]{yesterday, today, tomorrow}) {
                Chat fortune = new Chat();
                fortune.Message = "career " + sign + (day == today ? " today" : "");
                fortune.FileUrl = "general";
                fortune.PageUrl = "love";
                fortune.AudioUrl = "wellness";
                day.add(fortune);
            }
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalculatePageerFragment pager = CalculatePageerFragment.newInstance(yesterday, today, tomorrow, 3, 1, 5, 2, 100);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        HVViewPager view = (HVViewPager) pager.getView().findViewById(R.id.calculate_pager);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, view.getAdapter().getCount());
        assertEquals(4, view.getCurrentItem());
        View card = view.getChildAt(0);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (((TextView) view.getChildAt(i).findViewById(R.id.text_career)).getText().toString().equals("career 4 today")) {
                card = view.getChildAt(i);
            }
        }
        assertEquals("career 4 today", ((TextView) card.findViewById(R.id.text_career)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.lock_layout).getVisibility());
        boolean otherLocked = false;
        for (int i = 0; i < view.getChildCount(); i++) {
            otherLocked |= view.getChildAt(i) != card && view.getChildAt(i).findViewById(R.id.lock_layout).getVisibility() == View.VISIBLE;
        }
        assertTrue(otherLocked);
    }
}
