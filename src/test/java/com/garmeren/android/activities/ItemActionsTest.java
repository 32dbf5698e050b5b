package com.garmeren.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/**
 * An item opened from its channel's list (ItemActivity with a ChatItemFragment) and each action of its
 * action bar, checked against what the backend then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("ann@example.com", "Ann", "Lee");

    @Test
    public void likeFavouriteCommentShareReportForwardAndDelete() throws Exception {
        Event news = backend.channel("News", "");
        Event picks = backend.channel("Picks", "");
        final Chat post = backend.post(news.ID, "Lemons", "are sour");

        Activity home = Robolectric.setupActivity(Activity.class);
        // A list tile's "more" button opens the item in its channel.
        ItemActivity.goActivity(home, news.ID, post.ID);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        TimelineBackend.await(() -> item.findViewById(R.id.action_like_btn) != null);
        ShadowActivity shadow = shadowOf(item);

        item.findViewById(R.id.action_like_btn).performClick();
        TimelineBackend.await(() -> hasComment(post, 2));

        item.findViewById(R.id.action_fav_btn).performClick();
        TimelineBackend.await(() -> refersTo(TimelineBackend.chatsOf(138529L), post));

        item.findViewById(R.id.pic_camera_btn).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PickPhotoActivity.class.getName(), pick.getComponent().getClassName());
        File photo = TimelineBackend.picture("lemon.jpg", 64, 48);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo.getAbsolutePath()}));
        TimelineBackend.await(() -> {
            for (Comment comment : TimelineBackend.commentsOf(post)) {
                if (comment.PageUrl != null && !comment.PageUrl.isEmpty()) {
                    return true;
                }
            }
            return false;
        });

        item.findViewById(R.id.action_share_btn).performClick();
        TimelineBackend.await(() -> {
            Intent next = shadow.peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("share?i="));

        item.findViewById(R.id.action_report_btn).performClick();
        TimelineBackend.confirm();
        TimelineBackend.await(() -> refersTo(TimelineBackend.chatsOf(AppConfiguration.get().reportEventId), post));

        item.findViewById(R.id.action_forward_btn).performClick();
        TimelineBackend.chooseOption(item, 0);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(SelectEventActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("ids", new long[]{picks.ID}));
        TimelineBackend.await(() -> refersTo(TimelineBackend.chatsOf(picks.ID), post));

        item.findViewById(R.id.action_delete_btn).performClick();
        TimelineBackend.confirm();
        TimelineBackend.await(item::isFinishing);
        assertNull(TimelineBackend.chat(post.ID));
    }

    @Test
    public void aLikedItemIsUnlikedAndLikedAgain() throws Exception {
        Event news = backend.channel("News", "");
        final Chat post = backend.post(news.ID, "Limes", "are green");
        Activity home = Robolectric.setupActivity(Activity.class);
        ItemActivity.goActivity(home, news.ID, post.ID);
        ActivityController<ItemActivity> first = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        TimelineBackend.await(() -> first.get().findViewById(R.id.action_like_btn) != null);
        first.get().findViewById(R.id.action_like_btn).performClick();
        // The like is kept on the device once the screen has the backend's answer.
        TimelineBackend.await(() -> CacheMap.hasLikeItemId(first.get(), post.ID));
        first.pause().stop().destroy();

        // Opened again the item shows as liked: a tap unlikes it, the next tap likes it again.
        ItemActivity.goActivity(home, news.ID, post.ID);
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TimelineBackend.await(() -> item.findViewById(R.id.action_like_btn) != null);
        item.findViewById(R.id.action_like_btn).performClick();
        TimelineBackend.await(() -> !hasComment(post, 2));
        item.findViewById(R.id.action_like_btn).performClick();
        TimelineBackend.await(() -> hasComment(post, 2));
    }

    @Test
    public void aCommentTheBackendRefusesToDeleteStaysListed() throws Exception {
        Event news = backend.channel("News", "");
        final Chat post = backend.post(news.ID, "Plums", "are purple");
        TimelineBackend.comment(post, "Ann's");
        backend.signUp("bob@example.com", "Bob", "Ray");
        TimelineBackend.comment(post, "Bob's");
        Activity home = Robolectric.setupActivity(Activity.class);
        ItemActivity.goActivity(home, news.ID, post.ID);
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TimelineBackend.await(() -> item.findViewById(R.id.list_view) != null
                && ((RecyclerView) item.findViewById(R.id.list_view)).getAdapter().getItemCount() == 4);
        final RecyclerView list = (RecyclerView) item.findViewById(R.id.list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);

        // Newest first: Bob's comment, then Ann's, which Bob may not delete on Ann's post.
        list.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        TimelineBackend.confirm();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        TimelineBackend.confirm();
        TimelineBackend.await(() -> list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView left = (TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.message_view);
        assertEquals("Ann's", left.getText().toString());
    }

    private static boolean hasComment(Chat post, int type) throws Exception {
        for (Comment comment : TimelineBackend.commentsOf(post)) {
            if (comment.CommentType == type) {
                return true;
            }
        }
        return false;
    }

    private static boolean refersTo(java.util.List<Chat> chats, Chat post) {
        for (Chat chat : chats) {
            if (chat.ReferenceID != null && Math.abs(chat.ReferenceID) == post.ID) {
                return true;
            }
        }
        return false;
    }
}
