package com.garmeren.module.shop;

import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.ModuleBackend;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The shop: a shop channel's addEvent://?startup=63 action opens the commodity form, which creates
 * the item with its price and picture; on the item's page a buyer adds it to the cart and orders it
 * through Stripe, whose stand-in answers unpaid, so no order is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void createAnItemThenAddToCartAndOrderStaysUnpaid() throws Exception {
        mb.signUp("seller@example.com", "Sam");
        Long seller = AppConfiguration.get().ACCOUNT_ID;
        Activity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mb.bindStripe(home, "acct_sam");
        Event shop = mb.event("title", "Sam's shop");
        ActivityHelper.executeActionCommand((FragmentActivity) home, shop, "addEvent://?startup=63");
        ShopAddActivity form = Robolectric.buildActivity(ShopAddActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Oak table");
        ((EditText) form.findViewById(R.id.message_edit_box)).setText("Hand made");
        ((EditText) form.findViewById(R.id.price_edit_box)).setText("120");
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo()}));
        menu(form, R.id.action_done);
        await(form::isFinishing);

        Event item = itemOf(seller, "Oak table");
        assertEquals(Integer.valueOf(63), item.StartUp);
        assertEquals(Integer.valueOf(120), item.CashPoints);
        assertTrue(item.CoverUrl.endsWith(".jpg"));

        DaoCore.clearCache(); // the buyer is on another phone
        mb.signUp("buyer@example.com", "Bob");
        ActivityHelper.goEvent(home, item); // as the item's tile does
        EventTimelineActivity page = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> page.findViewById(R.id.add_btn) != null);
        page.findViewById(R.id.add_btn).performClick();
        page.findViewById(R.id.add_cart_button).performClick();
        await(() -> cartLines().size() == 1);
        Chat line = cartLines().get(0);
        assertEquals(item.ID, line.ReferenceID);
        assertEquals(Integer.valueOf(2), line.TimeCount);
        // the cart button opens the cart that the line went to
        page.findViewById(R.id.add_content_float_btn).performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(AppConfiguration.get().cartId, (Long) shadowOf(page).getNextStartedActivity().getLongExtra("eventId", 0));

        assertEquals("Buy", ((android.widget.TextView) page.findViewById(R.id.buy_button)).getText().toString());
        page.findViewById(R.id.buy_button).performClick();
        ListView methods = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        methods.performItemClick(null, 0, 0);
        Intent order = shadowOf(page).getNextStartedActivity();
        assertEquals(CreateOrderActivity.class.getName(), order.getComponent().getClassName());
        CreateOrderActivity checkout = Robolectric.buildActivity(CreateOrderActivity.class, order).setup().get();
        assertEquals("120", ((EditText) checkout.findViewById(R.id.amount_box)).getText().toString());
        checkout.findViewById(R.id.confirm_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Stripe payment is not available".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(checkout.isFinishing());
        for (Comment comment : mb.comments(item.ID, item.ID, 1)) {
            assertFalse("no order is recorded", comment.CommentType != null && comment.CommentType == 63);
        }
    }

    @Test
    public void orderingFromASellerWithoutStripeDoesNotLeaveTheSpinner() throws Exception {
        Event item = oakTableOfSamSeenByBob();
        EventTimelineActivity page = openItem(item).get();
        page.findViewById(R.id.buy_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        CreateOrderActivity checkout = Robolectric.buildActivity(CreateOrderActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        checkout.findViewById(R.id.confirm_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Sam has no Stripe account to pay into: nothing is paid, and the screen is not blocked
        await(() -> !progress.isShowing());
    }

    @Test
    public void theItemPageStillSellsAfterARotation() throws Exception {
        Event item = oakTableOfSamSeenByBob();
        ActivityController<EventTimelineActivity> screen = openItem(item);
        screen.recreate();
        EventTimelineActivity page = screen.get();
        await(() -> page.findViewById(R.id.buy_button) != null);
        page.findViewById(R.id.buy_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent order = shadowOf(page).getNextStartedActivity();
        assertEquals(item.ID, new Gson().fromJson(order.getStringExtra("eventJson"), Event.class).ID);
    }

    @Test
    public void theItemPageComesBackWholeWhenItsViewIsMadeAgain() throws Exception {
        Event item = oakTableOfSamSeenByBob();
        List<NameValue> said = NameValue.list();
        said.add(new NameValue("message", "Sturdy"));
        final AtomicReference<Comment> sent = new AtomicReference<>();
        CommentProxy.getInstance().sendComment(item.ID, item.ID, 1, 1, said, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                sent.set(comment);
            }
        });
        await(() -> sent.get() != null);
        EventTimelineActivity page = openItem(item).get();
        await(() -> page.findViewById(R.id.add_btn) != null);
        page.findViewById(R.id.add_btn).performClick();
        // Left for another page and come back to, as a back-stack return does: the view is made anew.
        FragmentManager fm = page.getSupportFragmentManager();
        Fragment shop = fm.findFragmentById(R.id.fragment_container);
        fm.beginTransaction().detach(shop).commitNow();
        fm.beginTransaction().attach(shop).commitNow();
        await(() -> page.findViewById(R.id.content_layout) != null && ((ViewGroup) page.findViewById(R.id.content_layout)).getChildCount() > 0);
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.content_layout)).getChildCount());
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_count)).getText().toString());
        page.findViewById(R.id.add_cart_button).performClick();
        await(() -> cartLines().size() == 1);
        assertEquals(Integer.valueOf(1), cartLines().get(0).TimeCount);
    }

    /** Sam puts an oak table up for sale; Bob, signed in after him, looks at it. */
    private Event oakTableOfSamSeenByBob() throws Exception {
        mb.signUp("seller@example.com", "Sam");
        Event item = mb.event("title", "Oak table", "startup", "63", "cashpoints", "120");
        DaoCore.clearCache();
        mb.signUp("buyer@example.com", "Bob");
        return item;
    }

    private ActivityController<EventTimelineActivity> openItem(Event item) throws Exception {
        Activity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityHelper.goEvent(home, item); // as the item's tile does
        ActivityController<EventTimelineActivity> screen = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        await(() -> screen.get().findViewById(R.id.buy_button) != null);
        return screen;
    }

    private Event itemOf(Long account, String title) throws Exception {
        final AtomicReference<Event> found = new AtomicReference<>();
        EventProxy.getInstance().command(mb.profile(account).ID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                for (Event event : events) {
                    if (title.equals(event.DeviceName)) {
                        found.set(event);
                    }
                }
            }
        });
        await(() -> found.get() != null);
        return mb.getEvent(found.get().ID);
    }

    private List<Chat> cartLines() throws Exception {
        final AtomicReference<List<Chat>> found = new AtomicReference<>();
        EventProxy.getInstance().command(AppConfiguration.get().cartId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                found.set(chats);
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    static String photo() throws Exception {
        File file = File.createTempFile("photo", ".img.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }
}
