package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The post forms a channel's "post://" action opens: the link form of a broadcast channel
 * (ChatFormActivity, action 5) and the custom form of a market channel with its own fields
 * (CustomFormActivity); each refuses a post that lacks what it requires.
 */
@RunWith(RobolectricTestRunner.class)
public class PostFormsTest {

    private TimelineBackend backend;
    private FragmentActivity home;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        backend.signUp("ann@example.com", "Ann", "Lee");
        home = Robolectric.setupActivity(FragmentActivity.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Intent post(Event channel, String command) throws Exception {
        ActivityHelper.executeActionCommand(home, channel, command);
        TimelineBackend.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void linkIsPostedAndAnEmptyLinkRefused() throws Exception {
        Event talks = backend.channel("Talks", "", 14);
        Intent form = post(talks, "post://" + talks.ID + "?actionid=5");
        assertEquals(ChatFormActivity.class.getName(), form.getComponent().getClassName());
        ChatFormActivity activity = Robolectric.buildActivity(ChatFormActivity.class, form).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals("Please enter Link...", ShadowToast.getTextOfLatestToast());
        assertTrue(TimelineBackend.chatsOf(talks.ID).isEmpty());

        ((EditText) activity.findViewById(R.id.title_edit_box)).setText("A good read");
        ((EditText) activity.findViewById(R.id.link_edit_box)).setText("http://example.com/story");
        activity.findViewById(R.id.radioButton_web).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        TimelineBackend.await(() -> TimelineBackend.chatsOf(talks.ID).size() == 1);
        Chat link = TimelineBackend.chatsOf(talks.ID).get(0);
        assertEquals("A good read", link.Title);
        assertEquals("http://example.com/story", link.PageUrl);
        assertTrue(link.hasExtraInfo("web"));
    }

    @Test
    public void aLinkedFileThatCannotBeFetchedLeavesTheFormUsable() throws Exception {
        Event talks = backend.channel("Talks", "", 14);
        ChatFormActivity activity = Robolectric.buildActivity(ChatFormActivity.class, post(talks, "post://" + talks.ID + "?actionid=5")).setup().get();
        ((EditText) activity.findViewById(R.id.title_edit_box)).setText("Minutes");
        activity.findViewById(R.id.radioButton_file).performClick();
        // a link to a file that is not there
        ((EditText) activity.findViewById(R.id.link_edit_box)).setText(AppConfiguration.get().getProtocol() + AppConfiguration.get().getApiDomain() + "/files/minutes.pdf");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TimelineBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TimelineBackend.chatsOf(talks.ID).isEmpty());
    }

    @Test
    public void customFormRefusesMissingFieldsThenPosts() throws Exception {
        Event market = backend.channel("Market", "#dynActurl=http://example.com #sField_1=New|Used", 30);
        Intent form = post(market, "post://" + market.ID);
        assertEquals(CustomFormActivity.class.getName(), form.getComponent().getClassName());
        CustomFormActivity activity = Robolectric.buildActivity(CustomFormActivity.class, form).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_done);
        assertEquals(activity.getString(R.string.enter_title), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.title_edit_box)).setText("Bike");
        ((EditText) activity.findViewById(R.id.content_edit_box)).setText("Red, fast");
        shadow.clickMenuItem(R.id.action_done);
        assertEquals(activity.getString(R.string.please_enter_price), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.price_edit_box)).setText("25");

        activity.findViewById(R.id.go_map).performClick();
        ShadowActivity.IntentForResult map = shadow.getNextStartedActivityForResult();
        assertEquals(4, map.requestCode);
        shadow.receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 31.2).putExtra("lng", 121.5));
        shadow.clickMenuItem(R.id.action_done);
        assertEquals(activity.getString(R.string.choose_image_video), ShadowToast.getTextOfLatestToast());
        assertTrue(TimelineBackend.chatsOf(market.ID).isEmpty());

        activity.findViewById(R.id.picture_select_btn).performClick();
        TimelineBackend.chooseOption(activity, activity.getString(R.string.picture));
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(PickPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = TimelineBackend.picture("bike.img", 80, 60);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo.getAbsolutePath()}));
        shadow.clickMenuItem(R.id.action_done);

        TimelineBackend.await(() -> {
            List<Chat> chats = TimelineBackend.chatsOf(market.ID);
            return chats.size() == 1 && chats.get(0).FileUrl != null && !chats.get(0).FileUrl.isEmpty(); // the photo is up
        });
        Chat bike = TimelineBackend.chatsOf(market.ID).get(0);
        assertEquals("Bike", bike.Title);
        assertEquals(Integer.valueOf(25), bike.CashPoints);
    }
}
