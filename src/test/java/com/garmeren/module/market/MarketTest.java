package com.garmeren.module.market;

import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.ReplyEventActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.ToLikeChatItemEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.ModuleBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The market: posting to a market channel walks the three steps of the market form and posts the
 * goods (a type 30 post with its price); the goods' tile opens its page, headed by the goods. A
 * dining room (a place) opens on its own page, where a review written on the reply screen is listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void postGoodsThroughTheFormAndOpenTheirPage() throws Exception {
        mb.signUp("seller@example.com", "Sue");
        Event market = mb.event("title", "Flea market", "startup", "30");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MarketFormActivity form = mb.postForm(home, market, MarketFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Bicycle");
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("Blue, three gears");
        menu(form, R.id.action_next);
        ((EditText) form.findViewById(R.id.price_edit_box)).setText("40");
        menu(form, R.id.action_next);
        menu(form, R.id.action_done);
        await(form::isFinishing);

        List<Chat> posts = mb.posts(market.ID);
        assertEquals(1, posts.size());
        Chat bike = posts.get(0);
        assertEquals(Integer.valueOf(30), bike.Type);
        assertEquals("Blue, three gears", bike.Message);
        assertEquals(Integer.valueOf(40), bike.CashPoints);

        // The market tile opens the goods as the item screen.
        ItemActivity page = mb.openItem(home, market.ID, bike.ID);
        await(() -> page.findViewById(R.id.tv_price) != null);
        assertEquals("Bicycle", ((TextView) page.findViewById(R.id.title_view)).getText().toString());
        assertEquals(page.getString(R.string.usd) + " 40", ((TextView) page.findViewById(R.id.tv_price)).getText().toString());
    }

    @Test
    public void aLikeOfTheGoodsIsListedUnderThem() throws Exception {
        mb.signUp("buyer@example.com", "Bea");
        Event market = mb.event("title", "Flea market", "startup", "30");
        Chat lamp = mb.post(market.ID, "title", "Lamp", "type", "30", "cashpoints", "12");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ItemActivity page = mb.openItem(home, market.ID, lamp.ID);
        await(() -> page.findViewById(R.id.tv_price) != null);

        EventBus.getBus().post(new ToLikeChatItemEvent(true)); // what a like tap sends to the item screen
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView like = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_view);
        assertEquals("Like it.", like.getText().toString());
    }

    @Test
    public void aDiningRoomOpensOnItsPageAndListsAReview() throws Exception {
        mb.signUp("cook@example.com", "Cai");
        Event diner = mb.event("title", "Noodle bar", "rank", "1039", "type", "1", "originalid", "3");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.goEvent(home, diner); // as the restaurant tile does
        ActivityController<EventTimelineActivity> screen = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        EventTimelineActivity page = screen.get();
        await(() -> page.findViewById(R.id.comment_button) != null);
        page.findViewById(R.id.comment_button).performClick();
        Intent reply = shadowOf(page).getNextStartedActivity();
        assertEquals(ReplyEventActivity.class.getName(), reply.getComponent().getClassName());

        ReplyEventActivity review = Robolectric.buildActivity(ReplyEventActivity.class, reply).setup().get();
        ((EditText) review.findViewById(R.id.message_edit_box)).setText("Great broth");
        menu(review, R.id.action_done);
        await(review::isFinishing);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Great broth", mb.comments(diner.ID, diner.ID, 1).get(0).Message);
        screen.pause().stop().destroy();
    }

    @Test
    public void theNewestReviewIsDeletedByALongPress() throws Exception {
        mb.signUp("cook@example.com", "Cai");
        Event diner = mb.event("title", "Noodle bar", "rank", "1039", "type", "1", "originalid", "3");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.goEvent(home, diner);
        EventTimelineActivity page = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> page.findViewById(R.id.comment_button) != null);
        page.findViewById(R.id.comment_button).performClick();
        ReplyEventActivity review = Robolectric.buildActivity(ReplyEventActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) review.findViewById(R.id.message_edit_box)).setText("Cold broth");
        menu(review, R.id.action_done);
        await(review::isFinishing);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        // the review sits right under the diner's header
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(0, mb.comments(diner.ID, diner.ID, 1).size());
    }

    @Test
    public void aDiningRoomPageStillOpensAfterARotation() throws Exception {
        mb.signUp("cook@example.com", "Cai");
        Event diner = mb.event("title", "Noodle bar", "rank", "1039", "type", "1", "originalid", "3");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.goEvent(home, diner);
        ActivityController<EventTimelineActivity> screen = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        await(() -> screen.get().findViewById(R.id.comment_button) != null);
        screen.recreate();
        EventTimelineActivity page = screen.get();
        await(() -> page.findViewById(R.id.comment_button) != null);
    }
}
