package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.fragments.MainBroadcastUIFragment;
import com.garmeren.android.fragments.RtmpBroadcastFragment;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import me.lake.librestreaming.client.RESClient;
import me.lake.librestreaming.model.RESConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Going live: the start form makes the broadcast on the backend (type 14 in the channel), the
 * recording screen runs it (its cover goes to S3), and stopping shows its summary.
 */
@RunWith(RobolectricTestRunner.class)
public class HLSRecorderActivityTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.startLive("lea@example.com", "Lea", "Live");
        // room to record (the screen stops a broadcast below 50 MiB free)
        ShadowStatFs.registerStats(FileUtil.getRoot(), 100000, 60000, 60000);
    }

    @After
    public void tearDown() throws Exception {
        media.signOutAndStop();
    }

    private static Fragment shown(HLSRecorderActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isHidden() ? fragment : null;
    }

    @Test
    public void goLiveMakesTheBroadcastThenEndsWithItsSummary() throws Exception {
        final Event channel = media.channel("Street", "");
        Activity host = Robolectric.setupActivity(Activity.class);
        HLSRecorderActivity.goActivity(host, channel.ID, null, 0);
        final HLSRecorderActivity screen = Robolectric.buildActivity(HLSRecorderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        media.await(() -> shown(screen, "start") != null && screen.findViewById(R.id.broadcast_tip_view) != null);

        // the cover picked in the start form (the picker answers with its file)
        File cover = new File(FileUtil.getDirectory("picture"), "cover.jpg");
        FileOutputStream out = new FileOutputStream(cover);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        out.close();
        screen.onActivityResult(30, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{cover.getAbsolutePath()}));

        ((EditText) screen.findViewById(R.id.broadcast_tip_view)).setText("Market day");
        MediaSupport.tapStart(media::await, screen);
        media.await(() -> shown(screen, "recording") instanceof MainBroadcastUIFragment);

        // the broadcast is on the backend, in the channel, as a media entry
        final AtomicReference<Chat> made = new AtomicReference<>();
        media.await(() -> {
            List<Chat> chats = media.chatsIn(channel.ID);
            made.set(chats.isEmpty() ? null : chats.get(0));
            return chats.size() == 1;
        });
        assertEquals("Market day", made.get().Title);
        assertEquals(14, made.get().Type.intValue());

        // its cover went to S3
        media.await(() -> {
            Chat now = media.chat(made.get().ID);
            return now.FileUrl != null && now.FileUrl.length() > 0;
        });
        HttpURLConnection conn = (HttpURLConnection) new URL(media.chat(made.get().ID).FileUrl).openConnection();
        assertEquals(200, conn.getResponseCode());

        // stopping ends it with its summary, once its upload has ended
        MediaSupport.stopUploaded(media::await, screen);
        media.await(() -> shown(screen, "finish") instanceof BroadcastFinishFragment);
        assertEquals("Market day", ((TextView) shown(screen, "finish").getView().findViewById(R.id.title_view)).getText().toString());
        assertTrue(((TextView) shown(screen, "finish").getView().findViewById(R.id.broadcast_info_view)).getText().length() > 0);

        // its replay is its closed playlist on S3
        media.await(() -> media.chat(made.get().ID).PageUrl.endsWith(made.get().ID + "-vod.m3u8"));
        String replay = media.read(media.chat(made.get().ID).PageUrl);
        assertTrue(replay, replay.startsWith("#EXTM3U") && replay.contains("#EXT-X-ENDLIST"));
    }

    /**
     * A channel with a pre-roll video (#preRoll=its address): going live fetches the video, makes
     * one broadcast and puts the video's segments on S3 as that broadcast's playlist.
     */
    @Test
    public void goLiveWithAPreRollVideoMakesOneBroadcastHoldingIt() throws Exception {
        String video = media.backend.url("/s3/media/preroll/intro.mp4");
        HttpURLConnection put = (HttpURLConnection) new URL(video).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        assertEquals(200, put.getResponseCode());
        final Event channel = media.channel("Show", "#preRoll=" + video);
        Activity host = Robolectric.setupActivity(Activity.class);
        HLSRecorderActivity.goActivity(host, channel.ID, null, 0);
        final HLSRecorderActivity screen = Robolectric.buildActivity(HLSRecorderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        media.await(() -> shown(screen, "start") != null && screen.findViewById(R.id.broadcast_tip_view) != null);

        ((EditText) screen.findViewById(R.id.broadcast_tip_view)).setText("Show time");
        media.await(() -> {
            if (screen.findViewById(R.id.preRoll_select_container).getVisibility() != View.VISIBLE) {
                screen.findViewById(R.id.start_broadcast_btn).performClick();
            }
            return screen.findViewById(R.id.preRoll_select_container).getVisibility() == View.VISIBLE;
        });

        final AtomicReference<Chat> made = new AtomicReference<>();
        media.await(() -> {
            List<Chat> chats = media.chatsIn(channel.ID);
            made.set(chats.isEmpty() ? null : media.chat(chats.get(0).ID));
            return made.get() != null && made.get().PageUrl != null && made.get().PageUrl.endsWith(made.get().ID + "-vod.m3u8");
        });
        assertEquals("Show time", made.get().Title);
        assertEquals(1, media.chatsIn(channel.ID).size());
        assertTrue(media.read(made.get().PageUrl).startsWith("#EXTM3U"));
        media.await(() -> shown(screen, "recording") instanceof MainBroadcastUIFragment);
    }

    /**
     * A channel whose go-live action is 10 pushes over RTMP to its own server: the stream goes to
     * the channel's rtmp address, the entry holds the rtmp server with a frame of the stream as
     * cover, and stopping stores the server's replay.
     */
    @Test
    public void goLiveOverRtmpStreamsToTheChannelsServer() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        final Event channel = media.channel("Ring", "#actionID=10#rtmpDomain=rtmp://live.localhost"
                + "#rtmpVhost=garmeren/lea#rtmpReplayDomain=replay.localhost", "startup", 14);
        Activity host = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goPost(host, channel.ID);
        media.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        final HLSRecorderActivity screen = Robolectric.buildActivity(HLSRecorderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        media.await(() -> shown(screen, "start") != null && screen.findViewById(R.id.broadcast_tip_view) != null);
        final RtmpBroadcastFragment broadcast = (RtmpBroadcastFragment) screen.getSupportFragmentManager().findFragmentByTag("broadcast");
        RESClient client = ReflectionHelpers.getField(broadcast, "resClient");
        assertEquals("rtmp://live.localhost/garmeren/lea", ((RESConfig) ReflectionHelpers.getField(client, "mConfig")).getRtmpAddr());

        ((EditText) screen.findViewById(R.id.broadcast_tip_view)).setText("Title fight");
        MediaSupport.tapStart(media::await, screen);
        media.await(() -> shown(screen, "recording") instanceof MainBroadcastUIFragment);
        final AtomicReference<Chat> made = new AtomicReference<>();
        media.await(() -> {
            List<Chat> chats = media.chatsIn(channel.ID);
            made.set(chats.isEmpty() ? null : media.chat(chats.get(0).ID));
            return made.get() != null && made.get().PageUrl.startsWith("rtmp://live.localhost")
                    && made.get().FileUrl != null && made.get().FileUrl.endsWith(".png");
        });
        assertEquals("Title fight", made.get().Title);
        assertTrue(broadcast.isRecording());
        assertEquals(200, ((HttpURLConnection) new URL(made.get().FileUrl).openConnection()).getResponseCode());

        screen.onBackPressed();
        media.await(() -> shown(screen, "finish") instanceof BroadcastFinishFragment);
        assertFalse(broadcast.isRecording());
        assertEquals("http://replay.localhost/garmeren1000/" + made.get().ID + "-vod.m3u8", media.chat(made.get().ID).PageUrl);
    }
}
