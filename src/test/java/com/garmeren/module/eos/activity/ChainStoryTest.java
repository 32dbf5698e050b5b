package com.garmeren.module.eos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.module.ModuleBackend;
import com.garmeren.module.eos.fragment.ShortVideoFragment;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * On-chain stories: posting one (the story channel's post button opens AddEosStoryActivity), and
 * opening one to read and add comments (EosStoryItemActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ChainStoryTest {
    private static final String PVK = "5KstoryKey0123456789abcdefabcdef0123456789abcdefab";

    public static class Watcher {
        int created;

        @Subscribe
        public void whenStoryCreated(StoryCreateEvent event) {
            created++;
        }
    }

    @Before
    public void setUp() {
        ChainPage.resetAsAlice(PVK);
    }

    /** The story channel's post button: the add-story screen of an on-chain story channel. */
    private static AddEosStoryActivity openAddStory() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Event channel = new Event();
        channel.ID = 7001L;
        channel.TransferInfo = "#onChain=cybstory11";
        AddEosStoryActivity.show(home, channel);
        Intent intent = shadowOf(home).getNextStartedActivity();
        AddEosStoryActivity add = Robolectric.buildActivity(AddEosStoryActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return add;
    }

    /** The add-story screen's video button: the short video camera. */
    private static ActivityController<ShortVideoAndVoiceActivity> openCamera() {
        AddEosStoryActivity add = openAddStory();
        add.findViewById(R.id.video_item).performClick();
        return Robolectric.buildActivity(ShortVideoAndVoiceActivity.class, shadowOf(add).getNextStartedActivity()).setup();
    }

    private static ShortVideoFragment shownCamera(ShortVideoAndVoiceActivity camera) {
        return (ShortVideoFragment) camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aStoryIsPostedToTheChannelsStoryContract() {
        AddEosStoryActivity add = openAddStory();
        Watcher watcher = new Watcher();
        EventBus.getBus().register(watcher);

        ((EditText) add.findViewById(R.id.edt_message)).setText("first snow");
        add.findViewById(R.id.tv_post).performClick();
        String script = ChainPage.answer(".story('cybstory11').post('alice1234512','", "{\"result\":\"12\"}");
        assertTrue(script.contains("'" + PVK + "'"));
        String body = script.substring(script.indexOf("alice1234512','") + 15, script.lastIndexOf("','"));
        assertEquals("first snow", new Gson().fromJson(body, EosHotNewsBean.class).getDescription());
        assertEquals(1, watcher.created);
        EventBus.getBus().unregister(watcher);
    }

    @Test
    public void aStoryWithAGalleryVideoOfAnotherKindIsPosted() throws Exception {
        Backend backend = Backend.start();
        try {
            AddEosStoryActivity add = openAddStory();

            // a phone video from the gallery, neither .mp4 nor the recorder's .vod
            File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "VID_0001.3gp");
            FileOutputStream out = new FileOutputStream(video);
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
            out.close();
            add.findViewById(R.id.iv_choose_image).performClick();
            ModuleBackend.pickOption(add, 1);
            Intent picker = shadowOf(add).getNextStartedActivity();
            shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("videos", new String[]{video.getPath()}));

            ((EditText) add.findViewById(R.id.edt_message)).setText("harbour at dawn");
            add.findViewById(R.id.tv_post).performClick();
            ChainPage.await(() -> ChainPage.pending() > 0);
            String script = ChainPage.answer(".story('cybstory11').post('alice1234512','", "{\"result\":\"12\"}");
            String body = script.substring(script.indexOf("alice1234512','") + 15, script.lastIndexOf("','"));
            assertTrue(body, new Gson().fromJson(body, EosHotNewsBean.class).getVideo_url().endsWith("/VID_0001.3gp"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aClipThatCannotBeRecordedOrComposedIsNotReported() throws Exception {
        ShortVideoAndVoiceActivity camera = openCamera().get();

        MediaSupport.holdWithNoClipsFolder(camera.findViewById(R.id.hold_video));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // no clip to review: the camera stays
        ShortVideoFragment shown = shownCamera(camera);

        // a clip that is gone can't be composed: no copy is reported as saved
        shown.save(new File(FileUtil.getRoot(), "gone.vod").getPath());
        ChainPage.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("choose failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aHoldStillRecordingWhenTheCameraIsClosedStopsItsEncoders() throws Exception {
        MediaSupport.addVideoEncoder();
        ActivityController<ShortVideoAndVoiceActivity> camera = openCamera();
        camera.get().findViewById(R.id.hold_video).performLongClick();
        assertTrue(MediaSupport.encoding());

        // the camera is closed while the button is still held
        camera.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ChainPage.await(() -> !MediaSupport.encoding());
    }

    @Test
    public void leavingTheCameraWhileAClipIsSavedClosesItsProgressDialog() throws Exception {
        ShortVideoAndVoiceActivity camera = openCamera().get();
        shownCamera(camera).save(new File(FileUtil.getRoot(), "gone.vod").getPath());
        // the clip's composition ends, its result waiting for the main thread, as the screen goes
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(ShortVideoFragment.class.getName())) {
                thread.join(10000);
            }
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(camera);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachVideoOfAStoryGetsItsOwnThumbnail() throws Exception {
        String harbour = "http://videos.example/harbour.mp4";
        String dunes = "http://videos.example/dunes.mp4";
        for (String video : new String[]{harbour, dunes}) {
            ShadowMediaMetadataRetriever.addFrame(TransferMgr.signUrl(video), new HashMap<String, String>(), 1,
                    Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        }
        Chat story = new Chat();
        story.ID = 15L;
        story.Title = "15";
        story.m_FirstName = "bob123451234";
        story.Message = "{\"description\":\"two clips\",\"video_url\":\"" + harbour + "," + dunes + "\"}";
        story.ExtraInfo = "#onchain=cybstory11";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EosStoryItemActivity.go(home, story);
        EosStoryItemActivity item = Robolectric.buildActivity(EosStoryItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ChainPage.answer(".story('cybstory11').get_posts_by_ref('15',999)", "{\"result\":[]}");
        RecyclerView list = (RecyclerView) item.findViewById(R.id.rl_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        final ImageView first = (ImageView) item.findViewById(R.id.round_img_one);
        final ImageView second = (ImageView) item.findViewById(R.id.round_img_two);
        ChainPage.await(() -> first.getDrawable() != null && second.getDrawable() != null);
    }

    @Test
    public void aStoryShowsItsCommentsAndTakesANewOne() {
        Chat story = new Chat();
        story.ID = 12L;
        story.Title = "12";
        story.m_FirstName = "bob123451234";
        story.Message = "{\"description\":\"first snow\"}";
        story.ExtraInfo = "#onchain=cybstory11";
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EosStoryItemActivity.go(home, story);
        EosStoryItemActivity item = Robolectric.buildActivity(EosStoryItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        String comments = "{\"result\":[{\"id\":\"13\",\"owner\":\"carol1234512\",\"refid\":\"12\",\"channelid\":0,\"msg\":\"so white\",\"uri\":\"\"}]}";
        ChainPage.answer(".story('cybstory11').get_posts_by_ref('12',999)", comments);
        RecyclerView list = (RecyclerView) item.findViewById(R.id.rl_list);
        assertNotNull(list.getAdapter());
        int shown = list.getAdapter().getItemCount();
        assertTrue(shown >= 2);

        ((EditText) item.findViewById(R.id.edt_message)).setText("lovely");
        item.findViewById(R.id.iv_send).performClick();
        String script = ChainPage.answer(".story('cybstory11').post('alice1234512','", "{\"result\":\"14\"}");
        assertTrue(script, script.endsWith("','','12','0')"));
        assertEquals("", ((EditText) item.findViewById(R.id.edt_message)).getText().toString());
        // the list is read again, now with the new comment
        ChainPage.answer("get_posts_by_ref('12',999)", comments.replace("]}", ",{\"id\":\"14\",\"owner\":\"alice1234512\",\"refid\":\"12\",\"channelid\":0,\"msg\":\"lovely\",\"uri\":\"\"}]}"));
        assertEquals(shown + 1, list.getAdapter().getItemCount());
    }
}
