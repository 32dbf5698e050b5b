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
 * Screen-cast live: once the capture is allowed the cast is made on the backend (a refusal makes
 * none), the screen goes to ScreenRecordService with the floating bar over other apps; the bar
 * brings the screen back, stopping ends the cast and shows its summary.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordActivityTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("sam@example.com", "Sam", "Screen");
        // The floating bar is drawn over other apps, so the overlay permission is granted before
        // any test starts the cast.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() throws Exception {
        media.signOutAndStop();
    }

    /**
     * Types a title, presses start and polls until the activity asks for the capture with a
     * result; that request's intent goes into asked so the test can answer it.
     */
    private ScreenRecordActivity start(ActivityController<ScreenRecordActivity> controller, AtomicReference<Intent> asked) throws Exception {
        final ScreenRecordActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.title_edit_box)).setText("Speedrun");
        screen.findViewById(R.id.start_broadcast_btn).performClick();
        // the system asks for the screen
        media.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            // Each call takes the next started activity off the queue; a plain start has request
            // code -1 and is skipped, so only a start that expects a result ends the wait.
            if (started != null && started.requestCode != -1) {
                asked.set(started.intent);
            }
            return asked.get() != null;
        });
        return screen;
    }

    /**
     * Goes through goBroadcast so the activity is built from the intent it really starts, with the
     * extras it reads.
     */
    private ActivityController<ScreenRecordActivity> open(Event channel) {
        Activity host = Robolectric.setupActivity(Activity.class);
        ScreenRecordActivity.goBroadcast(host, channel.ID, true);
        return Robolectric.buildActivity(ScreenRecordActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void aRefusedCaptureLeavesNoEntry() throws Exception {
        Event channel = media.channel("Games", "");
        AtomicReference<Intent> asked = new AtomicReference<>();
        ScreenRecordActivity screen = start(open(channel), asked);
        shadowOf(screen).receiveResult(asked.get(), Activity.RESULT_CANCELED, null);
        // Gives any posted or delayed work half a second of main-looper time, so a backend call
        // made after the refusal would be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, media.chatsIn(channel.ID).size());
    }

    @Test
    public void castTheScreenThenStopFromTheFloatingBar() throws Exception {
        Event channel = media.channel("Games", "");
        ActivityController<ScreenRecordActivity> controller = open(channel);
        AtomicReference<Intent> asked = new AtomicReference<>();
        final ScreenRecordActivity screen = start(controller, asked);

        // the user allows it: the cast is made on the backend, the service records and the floating bar shows
        shadowOf(screen).receiveResult(asked.get(), Activity.RESULT_OK, new Intent());
        media.await(() -> screen.findViewById(R.id.recording_layout).getVisibility() == View.VISIBLE);
        // Started services are run here, so the service instance exists before it is looked up.
        media.runStartedServices();
        assertNotNull(media.service(ScreenRecordService.class));
        List<Chat> chats = media.chatsIn(channel.ID);
        assertEquals(1, chats.size());
        assertEquals("Speedrun", chats.get(0).Title);
        assertEquals(14, chats.get(0).Type.intValue());

        // the bar's stop brings the screen back; stopping ends the cast with its summary
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), ScreenRecordActivity.class));
        screen.findViewById(R.id.stop_btn).performClick();
        media.await(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f instanceof BroadcastFinishFragment && f.getView() != null;
        });

        // its replay is its playlist on S3, which the service closes once the upload is done
        final long id = chats.get(0).ID;
        // The replay name is built from the chat id, e.g. id 7 gives a PageUrl ending in
        // "7-vod.m3u8".
        media.await(() -> media.chat(id).PageUrl.endsWith(id + "-vod.m3u8"));
        // Lets the service's posted work run before polling for the closed playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An HLS playlist is closed once it has #EXT-X-ENDLIST, and every playlist must open with
        // #EXTM3U.
        media.await(() -> media.read(media.chat(id).PageUrl).contains("#EXT-X-ENDLIST"));
        assertTrue(media.read(media.chat(id).PageUrl).startsWith("#EXTM3U"));
    }
}
