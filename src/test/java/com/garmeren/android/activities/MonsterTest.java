package com.garmeren.android.activities;

import static com.garmeren.android.TimelineBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A monster item (chat type 78) on its page (MonsterDetailFragment): its owner puts it on sale at
 * a price; someone else likes it, and buying it is refused while their points are short (no one
 * has points here, nothing sells them).
 */
@RunWith(RobolectricTestRunner.class)
public class MonsterTest {
    private static final String LABELS = "#tSell=Sell it#tNoSell=Take it back#tBuy=Buy it#redeemPointsMsg=Pay $p points?#tMorePoints=Not enough points";
    private MediaSupport media;

    @Before
    public void setUp() {
        media = MediaSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // the page's last answers (its chat, channel and profile, asked one after another) land
        // before the next test signs anyone up
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        media.signOutAndStop();
    }

    private ItemActivity open(Chat monster) throws Exception {
        Activity home = Robolectric.setupActivity(Activity.class);
        ItemActivity.goActivity(home, monster.FollowingID, monster.ID);
        final ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> item.findViewById(R.id.tv_buyorsell) != null);
        return item;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theOwnerPutsItOnSale() throws Exception {
        media.signUp("ann@example.com", "Ann", "Lee");
        Event monsters = media.channel("Monsters", LABELS, "startup", 78);
        final Chat monster = media.post(monsters.ID, "title", "Puddle", "message", "likes rain", "type", 78, "subtype", 3, "points", -50);
        final ItemActivity item = open(monster);
        await(() -> "Sell it".equals(text(item, R.id.tv_buyorsell)) && item.getString(R.string.edit).equals(text(item, R.id.tv_badge)));
        assertEquals("Puddle", text(item, R.id.tv_title));
        assertTrue(text(item, R.id.tv_type).endsWith(item.getString(R.string.monster_water)));

        item.findViewById(R.id.tv_buyorsell).performClick();
        AlertDialog priceDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText price = priceDialog.findViewById(R.id.edit_point);
        assertEquals("50", price.getText().toString());
        price.setText("80");
        priceDialog.findViewById(R.id.tv_sure).performClick();
        await(() -> media.chat(monster.ID).Points == 80);
        await(() -> "Take it back".equals(text(item, R.id.tv_buyorsell)) && "80".equals(text(item, R.id.tv_price)));
    }

    @Test
    public void anotherUserLikesItButCantBuyWithoutPoints() throws Exception {
        media.signUp("bob@example.com", "Bob", "Stone");
        Event monsters = media.channel("Monsters", LABELS, "startup", 78);
        final Chat monster = media.post(monsters.ID, "title", "Ember", "type", 78, "subtype", 4, "points", 80);
        media.signUp("ann@example.com", "Ann", "Lee");
        final ItemActivity item = open(monster);
        await(() -> "Buy it".equals(text(item, R.id.tv_buyorsell)) && item.getString(R.string.like).equals(text(item, R.id.tv_badge)));
        assertEquals("Bob Stone", text(item, R.id.tv_owner_value));

        item.findViewById(R.id.tv_badge).performClick();
        await(() -> hasComment(monster, 2));

        item.findViewById(R.id.tv_buyorsell).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pay 80 points?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough points", shadowOf(refused).getMessage().toString());
        Thread.sleep(300);
        assertTrue(!hasComment(monster, 78));
        assertEquals(80, media.chat(monster.ID).Points.intValue());
    }

    @Test
    public void itsPageIsRebuiltWithoutCrashWhenTheSystemRecreatesIt() throws Exception {
        media.signUp("ann@example.com", "Ann", "Lee");
        Event monsters = media.channel("Monsters", LABELS, "startup", 78);
        Chat monster = media.post(monsters.ID, "title", "Puddle", "message", "likes rain", "type", 78, "subtype", 3, "points", -50);
        Activity home = Robolectric.setupActivity(Activity.class);
        ItemActivity.goActivity(home, monster.FollowingID, monster.ID);
        final ActivityController<ItemActivity> item = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        await(() -> "Sell it".equals(text(item.get(), R.id.tv_buyorsell)) && item.get().getString(R.string.edit).equals(text(item.get(), R.id.tv_badge)));
        for (int i = 0; i < 20; i++) { // the page's last answers land
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }

        item.recreate(); // e.g. the phone turned
        await(() -> item.get().findViewById(R.id.tv_share) != null);
        item.get().findViewById(R.id.tv_share).performClick();
        assertTrue(!item.get().isFinishing());
    }

    private static boolean hasComment(Chat chat, int type) throws Exception {
        for (Comment comment : TimelineBackend.commentsOf(chat)) {
            if (comment.CommentType == type) {
                return true;
            }
        }
        return false;
    }
}
