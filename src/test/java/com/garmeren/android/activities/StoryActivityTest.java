package com.garmeren.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.fragments.story.StoryEditFragment;
import com.garmeren.android.fragments.story.StorySendFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/**
 * Making a story: a photo from the story camera, the editor, the send page with the story's
 * channel picked; the picture goes to S3 and the story (type 51) to the channel. Watching them:
 * the story bar of a profile plays its stories.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("sue@example.com", "Sue", "Story");
        // the phone's back camera
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        media.stop();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static Fragment current(StoryActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The story camera of a new story channel. */
    private ActivityController<StoryActivity> openStoryCamera() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        StoryActivity.go(host, media.channel("Our stories", "").ID);
        return Robolectric.buildActivity(StoryActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void takeAPhotoEditAndSendTheStory() throws Exception {
        final Event stories = media.channel("Our stories", "");
        Activity host = Robolectric.setupActivity(Activity.class);
        StoryActivity.go(host, stories.ID);
        final StoryActivity screen = Robolectric.buildActivity(StoryActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        screen.findViewById(R.id.story_btn).performClick();
        tap(screen.findViewById(R.id.shutter_btn));
        media.await(() -> screen.getSupportFragmentManager().getFragments().size() > 1
                && screen.getSupportFragmentManager().getFragments().get(1) instanceof StoryEditFragment
                && screen.findViewById(R.id.submit_btn) != null);

        screen.findViewById(R.id.submit_btn).performClick();
        final RecyclerView[] options = new RecyclerView[1];
        media.await(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof StorySendFragment && f.getView() != null) {
                    options[0] = (RecyclerView) f.getView().findViewById(R.id.list_view);
                }
            }
            return options[0] != null && options[0].getAdapter().getItemCount() > 0 && options[0].getChildCount() > 0;
        });
        // the story's own channel is the first choice
        options[0].getChildAt(0).performClick();
        screen.findViewById(R.id.send_btn).performClick();

        media.await(screen::isFinishing);
        List<Chat> posted = media.chatsIn(stories.ID);
        assertEquals(1, posted.size());
        assertEquals(51, posted.get(0).Type.intValue());
        String fileUrl = posted.get(0).FileUrl;
        assertTrue(fileUrl.endsWith(".jpg"));
        // the picture is on S3 under the key the story names
        String key = fileUrl.substring(fileUrl.indexOf('/', "http://".length()) + 1);
        assertTrue(key.startsWith("flash/" + stories.ID + "/"));
        HttpURLConnection conn = (HttpURLConnection) new URL(media.backend.url("/s3/media/" + key)).openConnection();
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void aVideoThatFailsToComposeIsNotSaved() throws Exception {
        final StoryActivity screen = openStoryCamera().get();
        // the camera's clip is gone by the time the editor composes it
        EventBus.getBus().post(new StoryCameraResultEvent(new File(screen.getCacheDir(), "gone.vod").getPath()));
        media.await(() -> screen.findViewById(R.id.save_btn) != null);

        screen.findViewById(R.id.save_btn).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aClipThatCannotBeRecordedOpensNoEditor() throws Exception {
        StoryActivity screen = openStoryCamera().get();
        screen.findViewById(R.id.livevideo_btn).performClick();
        MediaSupport.holdWithNoClipsFolder(screen.findViewById(R.id.shutter_btn));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aVideoHoldStillRecordingWhenTheCameraIsClosedStopsItsEncoders() throws Exception {
        MediaSupport.addVideoEncoder();
        ActivityController<StoryActivity> camera = openStoryCamera();
        camera.get().findViewById(R.id.livevideo_btn).performClick();
        camera.get().findViewById(R.id.shutter_btn).performLongClick();
        assertTrue(MediaSupport.encoding());

        // the camera is closed while the button is still held
        camera.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        media.await(() -> !MediaSupport.encoding());
    }

    @Test
    public void storiesOnAProfilePlayFromItsStoryBar() throws Exception {
        Event stories = media.channel("Our stories", "");
        AppConfiguration.get().profileStoryId = stories.ID;
        Chat beach = media.post(stories.ID, "title", "Beach", "type", 51, "fileurl", media.backend.url("/s3/media/flash/a.jpg"));
        Chat sunset = media.post(stories.ID, "title", "Sunset", "type", 51, "fileurl", media.backend.url("/s3/media/flash/b.jpg"));

        Activity host = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goProfile(host, media.user.ID);
        final UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final View[] card = new View[1];
        media.await(() -> {
            // the bar is the row under the profile's head, shown once the head is (the rows bind through it)
            RecyclerView list = (RecyclerView) profile.findViewById(R.id.list_view);
            if (list.getChildCount() > 0) {
                list.scrollToPosition(1);
            }
            return (card[0] = MediaSupport.textView(profile.getWindow().getDecorView(), "Sunset")) != null;
        });

        // a story card plays the profile's stories, newest first
        card[0].performClick();
        Intent play = shadowOf(profile).getNextStartedActivity();
        assertEquals(AutoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertArrayEquals(new long[]{sunset.ID, beach.ID}, play.getLongArrayExtra("ids"));
        AutoPlayActivity screen = Robolectric.buildActivity(AutoPlayActivity.class, play).setup().get();
        media.await(() -> ((ViewPager) screen.findViewById(R.id.pager_view)).getAdapter().getCount() == 2);
    }

    /**
     * A picture that can't go up (S3 not reachable) stays queued and is tried again after a
     * pause, not over and over at once; it goes up once S3 answers.
     */
    @Test
    public void aFailedUploadIsTriedAgainAfterAPause() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AppConfiguration.get().s3Endpoint = "http://localhost:" + port + "/s3";
        TransferMgr mgr = new TransferMgr(RuntimeEnvironment.getApplication());
        final AtomicInteger failed = new AtomicInteger();
        final AtomicBoolean sent = new AtomicBoolean();
        mgr.setQueueListener(new TransferQueueListener() {
            @Override
            public void onSuccess(String bucket, String path, String key, Long time) {
                sent.set(true);
            }

            @Override
            public void onProgress(int left, int total) {
            }

            @Override
            public void onFailure() {
                failed.incrementAndGet();
            }
        });
        File picture = File.createTempFile("story", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        mgr.enqueue(1L, "flash/1/story.jpg", picture.getPath(), 1);
        Thread.sleep(3000);
        assertTrue(String.valueOf(failed.get()), failed.get() <= 3);

        BackendServer s3 = new BackendServer(port).start();
        try {
            media.await(sent::get);
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/s3/media/flash/1/story.jpg").openConnection();
            assertEquals(200, conn.getResponseCode());
        } finally {
            mgr.finishQueue();
            s3.stop();
        }
    }
}
