package com.garmeren.android.activities;

import static com.garmeren.android.TimelineBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.APPItemFragment;
import com.garmeren.android.fragments.QrCodeFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.android.view.timeline.APPSHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listing an app in an apps channel (StartUp 40: its post button opens AllAppsActivity): the
 * form needs a name, a description, an icon and a screenshot; the listing is posted with its
 * icon and screenshot uploaded, and its page (APPItemFragment) shows it and the QR code of its
 * Android address.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListingTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.start();
        media.signUp("ann@example.com", "Ann", "Lee");
    }

    @After
    public void tearDown() throws Exception {
        media.signOutAndStop();
    }

    /** A picture as the photo picker hands it over (a compressed copy named *.img). */
    private static String picked(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 160, 90));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".img");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    private static void pick(Activity form, int viewId, String path) {
        form.findViewById(viewId).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        assertEquals(PickPhotoActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{path}));
    }

    @Test
    public void listAnAppAndViewIt() throws Exception {
        Event apps = media.channel("Apps", "", "startup", 40);
        Activity home = Robolectric.setupActivity(Activity.class);
        ActivityHelper.goPost(home, apps.ID);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(AllAppsActivity.class.getName(), open.getComponent().getClassName());
        final AllAppsActivity form = Robolectric.buildActivity(AllAppsActivity.class, open).setup().get();
        await(() -> "Apps".equals(((TextView) form.findViewById(R.id.category_edit_box)).getText().toString()));

        // a name is required
        form.findViewById(R.id.btn_next).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.title_edit_box)).getError());

        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Tide Table");
        ((EditText) form.findViewById(R.id.message_edit_box)).setText("Tides for every harbour");
        ((EditText) form.findViewById(R.id.url_edit_box)).setText("https://apps.example.com/ios/tide");
        ((EditText) form.findViewById(R.id.link_edit_box)).setText("https://apps.example.com/android/tide");
        ((EditText) form.findViewById(R.id.web_edit_box)).setText("https://tide.example.com");
        pick(form, R.id.iv_add_img, picked("icon"));

        // so is a screenshot: nothing is sent without one
        form.findViewById(R.id.btn_next).performClick();
        assertEquals(form.getString(R.string.choose_image_video), ShadowToast.getTextOfLatestToast());
        assertTrue(media.chatsIn(apps.ID).isEmpty());

        pick(form, R.id.cover_photo_box, picked("shot"));
        form.findViewById(R.id.btn_next).performClick();
        await(form::isFinishing);

        final Chat listed = media.chatsIn(apps.ID).get(0);
        assertEquals("Tide Table", listed.Title);
        assertEquals(40, listed.Type.intValue());
        assertTrue(listed.FileUrl.endsWith(".jpg"));
        assertEquals("https://apps.example.com/android/tide", listed.getExtraInfo("AndroidPath"));
        await(() -> screenshotOf(listed) != null);

        // its tile in the channel's list opens its page, which shows it, and the Android button
        // shows the QR code of its address
        ActivityHelper.goEvent(home, apps);
        EventTimelineActivity list = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final View[] title = new View[1];
        await(() -> (title[0] = MediaSupport.withText(list.getWindow().getDecorView(), "Tide Table")) != null);
        RecyclerView rows = list.findViewById(R.id.list_view);
        View tile = rows.findContainingItemView(title[0]);
        assertTrue(rows.getChildViewHolder(tile) instanceof APPSHolder);
        tile.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class, opened).setup().get();
        final APPItemFragment[] page = new APPItemFragment[1];
        // the icon, fetched for the QR code's middle
        await(() -> (page[0] = shownPage(item)) != null && ReflectionHelpers.getField(page[0], "bmp") != null);
        assertEquals("Tide Table", ((TextView) page[0].getView().findViewById(R.id.textView_apptitle_fragment)).getText().toString());
        page[0].getView().findViewById(R.id.button_android_appFragment).performClick();
        Intent qr = shadowOf(item).getNextStartedActivity();
        ContainerActivity code = Robolectric.buildActivity(ContainerActivity.class, qr).setup().get();
        assertTrue(code.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof QrCodeFragment);
        assertEquals("https://apps.example.com/android/tide", qr.getStringExtra("content"));
        // its button, named for what it does, saves the code
        MediaSupport.withText(code.findViewById(R.id.fragment_container), code.getString(R.string.save_qr_code)).performClick();
        assertEquals(code.getString(R.string.tip_operation_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aListingWithoutAnIconStillShowsItsCode() throws Exception {
        Event apps = media.channel("Apps", "", "startup", 40);
        Chat listed = media.post(apps.ID, "title", "Tide Table", "message", "Tides for every harbour", "type", 40,
                "extrainfo", "#AndroidPath=https://apps.example.com/android/tide#");
        Activity home = Robolectric.setupActivity(Activity.class);
        ItemActivity.goActivity(home, apps.ID, listed.ID);
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final APPItemFragment[] page = new APPItemFragment[1];
        await(() -> (page[0] = shownPage(item)) != null);
        page[0].getView().findViewById(R.id.button_android_appFragment).performClick();
        Intent qr = shadowOf(item).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("https://apps.example.com/android/tide", qr.getStringExtra("content"));
        ContainerActivity code = Robolectric.buildActivity(ContainerActivity.class, qr).setup().get();
        assertTrue(code.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof QrCodeFragment);
    }

    @Test
    public void editingAListingWithoutANewIconChangesIt() throws Exception {
        Event apps = media.channel("Apps", "", "startup", 40);
        Chat listed = media.post(apps.ID, "title", "Tide Table", "message", "Tides for every harbour", "type", 40,
                "extrainfo", "#iOSPath=https://apps.example.com/ios/tide #AndroidPath=https://apps.example.com/android/tide #WebPath=https://tide.example.com #appType=Apps");
        // the listing's edit action, as its page's option list opens it
        Activity home = Robolectric.setupActivity(Activity.class);
        AllAppsActivity.goActivity(home, listed.ID, 1);
        final AllAppsActivity form = Robolectric.buildActivity(AllAppsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final EditText name = form.findViewById(R.id.title_edit_box);
        await(() -> "Tide Table".equals(name.getText().toString()));
        name.setText("Tide Tables");
        form.findViewById(R.id.btn_next).performClick();
        await(form::isFinishing);

        List<Chat> chats = media.chatsIn(apps.ID);
        assertEquals(1, chats.size());
        assertEquals(listed.ID, chats.get(0).ID);
        assertEquals("Tide Tables", chats.get(0).Title);
    }

    /** The listing page the item screen shows, once its view exists, or null. */
    private static APPItemFragment shownPage(ItemActivity item) {
        for (Fragment fragment : item.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof APPItemFragment && fragment.getView() != null) {
                return (APPItemFragment) fragment;
            }
        }
        return null;
    }

    /** The address of the screenshot comment of a listing, or null. */
    private static String screenshotOf(Chat chat) throws Exception {
        final AtomicReference<List<Comment>> got = new AtomicReference<>();
        CommentProxy.getInstance().getList(chat.FollowingID, chat.ID, 6, null, true, 10, 1, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                got.set(comments);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (got.get() != null) {
            for (Comment comment : got.get()) {
                if (comment.PageUrl != null && comment.PageUrl.endsWith(".jpg")) {
                    return comment.PageUrl;
                }
            }
        }
        return null;
    }
}
