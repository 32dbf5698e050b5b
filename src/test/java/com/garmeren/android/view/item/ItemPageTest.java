package com.garmeren.android.view.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An item's page (ItemActivity, as a tap on a tile opens it): the head shows the post and opens
 * its picture large, and the comments under it show each writer and what they wrote, a picture
 * comment its picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemPageTest {

    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("ann@example.com", "Ann", "Lee");

    private void comment(Chat chat, String message, String pageUrl) throws Exception {
        final AtomicReference<Comment> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", message));
        params.add(new NameValue("pageurl", pageUrl));
        CommentProxy.getInstance().sendComment(chat.FollowingID, chat.ID, 6, 1, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                made.set(comment);
            }
        });
        TimelineBackend.await(() -> made.get() != null);
    }

    /** The viewer's pick on a quiz: the vote that counts it and the answer comment the quiz keeps. */
    private void pick(Event channel, Chat quiz, int option) throws Exception {
        final AtomicReference<Chat> counted = new AtomicReference<>();
        List<NameValue> vote = NameValue.list();
        vote.add(new NameValue("pf", String.valueOf(option)));
        vote.add(new NameValue("type", 50));
        ChatProxy.getInstance().chatApi(channel.ID, quiz.ID, vote, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                counted.set(chat);
            }
        });
        TimelineBackend.await(() -> counted.get() != null);
        final AtomicReference<Comment> answer = new AtomicReference<>();
        List<NameValue> message = NameValue.list();
        message.add(new NameValue("message", String.valueOf(option)));
        CommentProxy.getInstance().sendComment(quiz.FollowingID, quiz.ID, 6, 50, message, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                answer.set(comment);
            }
        });
        TimelineBackend.await(() -> answer.get() != null);
    }

    /** The quiz's page as its card's chat button opens it, laid out; the head row's view. */
    private View quizPage(Chat quiz) throws Exception {
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        ItemActivity.goActivity(card, quiz.ID);
        ItemActivity page = Robolectric.buildActivity(ItemActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        return rows(page, 2).findViewHolderForAdapterPosition(0).itemView;
    }

    /** The page's rows, once at least this many are there, laid out. */
    private static RecyclerView rows(ItemActivity page, int atLeast) throws Exception {
        final RecyclerView[] rows = new RecyclerView[1];
        TimelineBackend.await(() -> {
            rows[0] = page.findViewById(R.id.list_view);
            return rows[0] != null && rows[0].getAdapter() != null && rows[0].getAdapter().getItemCount() >= atLeast;
        });
        rows[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows[0].layout(0, 0, 1080, 6000);
        return rows[0];
    }

    @Test
    public void itemPageShowsThePostAndItsComments() throws Exception {
        Event channel = backend.channel("Pictures", "");
        final AtomicReference<Chat> posted = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Harbour at dawn"));
        params.add(new NameValue("message", "Taken from the pier"));
        params.add(new NameValue("fileurl", "http://localhost:1/s3/media/harbour.jpg"));
        params.add(new NameValue("type", 1));
        params.add(new NameValue("subtype", 104));
        ChatProxy.getInstance().chatApi(channel.ID, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                posted.set(chat);
            }
        });
        TimelineBackend.await(() -> posted.get() != null);
        Chat chat = posted.get();
        comment(chat, "Lovely light", null);
        comment(chat, "Mine from the hill", "http://localhost:1/s3/media/hill.jpg");

        // The tile's tap opens the item's page.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.goItem(list, channel, chat);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        ItemActivity page = Robolectric.buildActivity(ItemActivity.class, open).setup().get();

        RecyclerView shown = rows(page, 4);

        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < shown.getAdapter().getItemCount(); i++) {
            holders.add(shown.findViewHolderForAdapterPosition(i));
        }
        ItemFullHeadViewHolder head = (ItemFullHeadViewHolder) holders.get(0);
        assertEquals("Harbour at dawn", ((TextView) head.itemView.findViewById(R.id.title_view)).getText().toString());
        assertEquals("Taken from the pier", ((TextView) head.itemView.findViewById(R.id.message_view)).getText().toString());
        head.itemView.findViewById(R.id.image_view).performClick();
        Intent large = shadowOf(page).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), large.getComponent().getClassName());
        assertTrue(large.getStringExtra("content").contains("harbour.jpg"));

        ItemTextCommentViewHolder text = null;
        ItemPhotoCommentViewHolder photo = null;
        for (RecyclerView.ViewHolder holder : holders) {
            if (holder instanceof ItemPhotoCommentViewHolder) {
                photo = (ItemPhotoCommentViewHolder) holder;
            } else if (holder instanceof ItemTextCommentViewHolder) {
                text = (ItemTextCommentViewHolder) holder;
            }
        }
        assertNotNull(text);
        assertEquals("Lovely light", ((TextView) text.itemView.findViewById(R.id.message_view)).getText().toString());
        assertEquals("Ann Lee", ((TextView) text.itemView.findViewById(R.id.user_name_view)).getText().toString());
        assertNotNull(photo);
        photo.itemView.findViewById(R.id.image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent photoLarge = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(photoLarge);
        assertTrue(photoLarge.getStringExtra("content").contains("hill.jpg"));
    }

    @Test
    public void thePageOfAPhotoQuizMarksTheRightPhotoTheViewerPicked() throws Exception {
        Event channel = backend.channel("Looks", "");
        Chat quiz = TimelineBackend.postFields(channel.ID, "title", "Which hat?", "type", 50, "subtype", 3, "photoid", 2, "geocode", "0,0,1",
                "extrainfo", "#1=http://localhost:1/a.jpg #2=http://localhost:1/b.jpg #3=http://localhost:1/c.jpg ");
        // the viewer picked the second photo, the right one: the vote and the answer the quiz keeps
        pick(channel, quiz, 2);

        final View poll = quizPage(quiz);
        assertEquals("Which hat?", ((TextView) poll.findViewById(R.id.question_text_photo_poll)).getText().toString());
        assertEquals(View.VISIBLE, poll.findViewById(R.id.photo_style3).getVisibility());
        TimelineBackend.await(() -> "100.0%".equals(((TextView) poll.findViewById(R.id.precentTv4)).getText().toString()));
        assertEquals(R.mipmap.bg_sure_photo, shadowOf(poll.findViewById(R.id.precentTv4).getBackground()).getCreatedFromResId());
    }

    @Test
    public void thePageOfATextQuizTheViewerAnsweredAndThenCommentedOnShowsTheResults() throws Exception {
        Event channel = backend.channel("Trivia", "");
        Chat quiz = TimelineBackend.postFields(channel.ID, "title", "Capital of France?", "type", 50, "subtype", 2, "photoid", 2, "geocode", "0,0,0",
                "extrainfo", "#1=Lyon #2=Paris #3=Nice ");
        pick(channel, quiz, 2);
        // after answering, the viewer writes an ordinary comment under the quiz
        TimelineBackend.comment(quiz, "Knew that one");

        final View poll = quizPage(quiz);
        assertEquals("Capital of France?", ((TextView) poll.findViewById(R.id.question_text)).getText().toString());
        assertEquals("Paris", ((TextView) poll.findViewById(R.id.option2_text)).getText().toString());
        TimelineBackend.await(() -> "100.0%".equals(((TextView) poll.findViewById(R.id.percent_option2)).getText().toString()));
    }
}
