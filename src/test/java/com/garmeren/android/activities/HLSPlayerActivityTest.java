package com.garmeren.android.activities;

import static com.garmeren.android.testutil.MediaSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.activeandroid.query.Delete;
import com.garmeren.android.R;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.ExoplayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.testutil.MediaSupport;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Watching a replay: the player plays the entry, a comment typed on the screen is posted to the
 * backend and shown, and a gift costing more diamonds than the viewer has asks for payment.
 */
@RunWith(RobolectricTestRunner.class)
public class HLSPlayerActivityTest {
    private MediaSupport media;

    @Before
    public void setUp() throws Exception {
        media = MediaSupport.startLive("vic@example.com", "Vic", "Viewer");
    }

    @After
    public void tearDown() throws Exception {
        media.signOutAndStop();
    }

    static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void watchAReplayCommentAndTryAGift() throws Exception {
        Event channel = media.channel("Replays", "");
        Chat replay = media.post(channel.ID, "title", "Yesterday's match", "type", 14,
                "pageurl", media.backend.url("/s3/media/flash/1/7-vod.m3u8"));

        Activity host = Robolectric.setupActivity(Activity.class);
        HLSPlayerActivity.play(host, channel.ID, replay.ID, null, 0, 0L);
        final HLSPlayerActivity screen = Robolectric.buildActivity(HLSPlayerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        // the player and the live screen's overlay come up for the entry
        media.await(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof PlayerFragment && f.getView() != null) {
                    return screen.findViewById(R.id.bottom_layout_container) != null;
                }
            }
            return false;
        });

        // a comment typed on the screen goes to the backend and shows
        final EditText box = editTexts(screen.findViewById(R.id.bottom_layout_container), new ArrayList<EditText>()).get(0);
        box.setText("what a goal");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        media.await(() -> shows(screen.findViewById(R.id.comment_list_view), "what a goal"));
        final AtomicReference<List<Comment>> stored = new AtomicReference<>();
        CommentProxy.getInstance().getList(channel.ID, replay.ID, 6, null, true, 20, 0, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                stored.set(comments);
            }
        });
        media.await(() -> stored.get() != null);
        boolean found = false;
        for (Comment c : stored.get()) {
            found |= "what a goal".equals(c.Message);
        }
        assertTrue(found);

        // a gift: the gift list opens from the shipped gift channel (giftId); a new viewer has no diamonds for its Rose
        ViewGroup actions = (ViewGroup) ((ViewGroup) box.getParent()).getChildAt(2);
        actions.getChildAt(2).performClick();
        final AtomicReference<PopupWindow> popup = new AtomicReference<>();
        media.await(() -> {
            popup.set(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
            return popup.get() != null && popup.get().isShowing() && shows(popup.get().getContentView(), "50")
                    && ((TextView) popup.get().getContentView().findViewById(R.id.diamond_count_view)).length() > 0; // the balance has come
        });
        View rose = MediaSupport.textView(popup.get().getContentView(), "Rose");
        assertNotNull(rose);
        ((View) rose.getParent()).performClick();
        // the chosen tile shows its mark, and every tile keeps its width within the popup
        shadowOf(Looper.getMainLooper()).idle();
        View content = popup.get().getContentView();
        assertTrue(((View) rose.getParent()).findViewById(R.id.select).isShown());
        int[] popupAt = new int[2], tileAt = new int[2];
        content.getLocationOnScreen(popupAt);
        for (String gift : new String[]{"Rose", "Heart", "Crown"}) {
            View tile = (View) MediaSupport.textView(content, gift).getParent();
            tile.getLocationOnScreen(tileAt);
            assertTrue(gift, tile.getWidth() > 0 && tileAt[0] + tile.getWidth() <= popupAt[0] + content.getWidth());
        }
        content.findViewById(R.id.send_btn).performClick();
        media.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(screen.getString(R.string.tip_no_enough_cashpoint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The player the screen chose for the entry, once its view is up. */
    private PlayerFragment open(long channelId, Chat entry) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        HLSPlayerActivity.play(host, channelId, entry.ID, null, 0, 0L);
        final HLSPlayerActivity screen = Robolectric.buildActivity(HLSPlayerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final AtomicReference<PlayerFragment> player = new AtomicReference<>();
        media.await(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof PlayerFragment && f.getView() != null) {
                    player.set((PlayerFragment) f);
                }
            }
            return player.get() != null;
        });
        return player.get();
    }

    @Test
    public void aPaidEntryPlayedFromAnotherChannelAsksTheViewerToPay() throws Exception {
        Event channel = media.channel("Replays", "");
        Chat paid = media.post(channel.ID, "title", "The final, in full", "type", 14, "cashpoints", 5,
                "pageurl", media.backend.url("/s3/media/flash/1/7-vod.m3u8"));
        Event shared = media.channel("Highlights", "");
        media.signUp("pat@example.com", "Pat", "Payer");
        // a viewer whose device has not seen the entry's own channel yet
        new Delete().from(Item.class).where("id=? and type=?", channel.ID, 0).execute();

        // played from a channel it was shared into, as a shared entry's tile plays it
        Activity host = Robolectric.setupActivity(Activity.class);
        HLSPlayerActivity.play(host, shared.ID, paid.ID, null, 0, 0L);
        Robolectric.buildActivity(HLSPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        media.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_paid_pay_or_sync),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The entry's address picks the player: a picture entry, a YouTube link, a DASH stream, an HLS replay. */
    @Test
    public void eachEntryPlaysInThePlayerItsAddressCalls() throws Exception {
        Event channel = media.channel("Replays", "");
        // a picture entry (no page url) shows its file
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HttpURLConnection put = (HttpURLConnection) new URL(media.backend.url("/s3/media/flash/1/still.jpg")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        OutputStream out = put.getOutputStream();
        out.write(jpeg.toByteArray());
        out.close();
        assertEquals(200, put.getResponseCode());
        Chat still = media.post(channel.ID, "title", "Still", "type", 14, "fileurl", media.backend.url("/s3/media/flash/1/still.jpg"));
        final PlayerFragment picture = open(channel.ID, still);
        assertTrue(picture instanceof PicturePlayerFragment);
        media.await(() -> ((ImageView) picture.getView().findViewById(R.id.picture_image_view)).getDrawable() instanceof GlideBitmapDrawable);

        // a YouTube link, a DASH stream and an HLS replay play their address
        String[][] cases = {{"https://youtu.be/abc123", DefaultPlayerFragment.class.getName()},
                {media.backend.url("/s3/media/flash/1/match.mpd"), ExoplayerFragment.class.getName()},
                {media.backend.url("/s3/media/flash/1/7-vod.m3u8"), IjkPlayerFragment.class.getName()}};
        for (String[] c : cases) {
            final PlayerFragment player = open(channel.ID, media.post(channel.ID, "title", c[0], "type", 14, "pageurl", c[0]));
            assertEquals(c[1], player.getClass().getName());
            media.await(() -> findView(player.getView(), VideoView.class) != null && findView(player.getView(), VideoView.class).isPlaying());
            ShadowVideoView video = shadowOf(findView(player.getView(), VideoView.class));
            String played = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
            assertTrue(played, played.startsWith(c[0]));
        }
    }
}
