package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Screen-cast live: the cast is made on the backend, the screen goes to ScreenRecordService with
 * the floating bar over other apps; the bar brings the screen back, stopping ends the cast and
 * shows its summary.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordActivityTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("sam@example.com", "Sam", "Screen");
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        media.signOutAndStop();
    }

    @Test
    public void castTheScreenThenStopFromTheFloatingBar() throws Exception {
        Event channel = media.channel("Games", "");
        Activity host = Robolectric.setupActivity(Activity.class);
        ScreenRecordActivity.goBroadcast(host, channel.ID, true);
        ActivityController<ScreenRecordActivity> controller = Robolectric.buildActivity(ScreenRecordActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        final ScreenRecordActivity screen = controller.get();

        ((EditText) screen.findViewById(R.id.title_edit_box)).setText("Speedrun");
        screen.findViewById(R.id.start_broadcast_btn).performClick();
        // the cast is made on the backend, then the system asks for the screen
        final AtomicReference<Intent> asked = new AtomicReference<>();
        media.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            if (started != null && started.requestCode != -1) {
                asked.set(started.intent);
            }
            return asked.get() != null;
        });
        Intent ask = asked.get();
        List<Chat> chats = media.chatsIn(channel.ID);
        assertEquals(1, chats.size());
        assertEquals("Speedrun", chats.get(0).Title);
        assertEquals(14, chats.get(0).Type.intValue());

        // the user allows it: the service records and the floating bar shows
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent());
        media.runStartedServices();
        assertNotNull(media.service(ScreenRecordService.class));
        assertTrue(screen.findViewById(R.id.recording_layout).getVisibility() == View.VISIBLE);

        // the bar's stop brings the screen back; stopping ends the cast with its summary
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), ScreenRecordActivity.class));
        screen.findViewById(R.id.stop_btn).performClick();
        media.await(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof BroadcastFinishFragment && f.getView() != null;
        });

        // its replay is its playlist on S3, which the service closes once the upload is done
        final long id = chats.get(0).ID;
        media.await(() -> media.chat(id).PageUrl.endsWith(id + "-vod.m3u8"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        media.await(() -> media.read(media.chat(id).PageUrl).contains("#EXT-X-ENDLIST"));
        assertTrue(media.read(media.chat(id).PageUrl).startsWith("#EXTM3U"));
    }
}
