package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.MediaSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
        Event gifts = media.channel("Gifts", "");
        media.post(gifts.ID, "title", "Rose", "type", 1, "cashpoints", 50, "fileurl", media.backend.url("/s3/media/gift/rose.png"));
        AppConfiguration.get().giftId = gifts.ID;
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

        // a gift: the gift list opens from the gift channel; a new viewer has no diamonds for it
        ViewGroup actions = (ViewGroup) ((ViewGroup) box.getParent()).getChildAt(2);
        actions.getChildAt(2).performClick();
        final AtomicReference<PopupWindow> popup = new AtomicReference<>();
        media.await(() -> {
            popup.set(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
            return popup.get() != null && popup.get().isShowing() && shows(popup.get().getContentView(), "50");
        });
        View rose = find(popup.get().getContentView(), "Rose");
        assertNotNull(rose);
        ((View) rose.getParent()).performClick();
        popup.get().getContentView().findViewById(R.id.send_btn).performClick();
        media.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(screen.getString(R.string.tip_no_enough_cashpoint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
