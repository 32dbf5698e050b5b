package com.garmeren.android.activities;

import static com.garmeren.android.TimelineBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A special's page (SpecialDetailActivity, which nothing in the app opens: started here with the
 * extras it reads, those of a channel inside another): its host adds pictures to it; anyone else
 * is offered a year's membership for the outer channel's "Payment", which the pay stand-in leaves
 * unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialDetailTest {
    private MediaSupport media;

    @Before
    public void setUp() {
        media = MediaSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        media.signOutAndStop();
    }

    /** Opens a special (a channel: its pictures are comments on it, as on an item of type 1) of a channel. */
    private static SpecialDetailActivity open(Event special, Event channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialDetailActivity.class);
        intent.putExtra("url", special.CoverUrl);
        intent.putExtra("id", special.ID);
        // The host extra is AccountID without its sign.
        intent.putExtra("host", Math.abs(special.AccountID));
        intent.putExtra("detail", special.Description);
        // fid is the outer channel; the price offered comes from its "#Payment=9.99" description.
        intent.putExtra("fid", channel.ID);
        return Robolectric.buildActivity(SpecialDetailActivity.class, intent).setup().get();
    }

    /**
     * The list arrives through a callback, so this polls every 20 ms for up to 5 s (at most 250
     * checks). On timeout it returns null, and a caller that loops over the result then fails with
     * a NullPointerException.
     */
    private static List<Comment> comments(long parent) throws Exception {
        final AtomicReference<List<Comment>> got = new AtomicReference<>();
        CommentProxy.getInstance().getList(parent, parent, 1, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> all) {
                got.set(all);
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return got.get();
    }

    @Test
    public void theMembershipOfferStaysUnpaid() throws Exception {
        // Bob makes both channels and Ann signs up after him, so the page is opened by someone
        // other than the host.
        media.signUp("bob@example.com", "Bob", "Stone");
        Event specials = media.channel("Specials", "#Payment=9.99");
        Event special = media.channel("Winter menu", "", "description", "Soups all week");
        media.signUp("ann@example.com", "Ann", "Lee");
        final SpecialDetailActivity page = open(special, specials);
        final TextView pay = page.findViewById(R.id.tv_pay_year);
        // A visitor gets no picture button, only the year's membership.
        assertEquals(View.GONE, page.findViewById(R.id.post_image).getVisibility());
        assertEquals(View.VISIBLE, pay.getVisibility());
        // The button's label is set after the page loads, so it is polled for rather than read at
        // once.
        await(() -> page.getString(R.string.pay_year).equals(pay.getText().toString()));

        pay.performClick();
        final Dialog offer = ShadowDialog.getLatestDialog();
        await(() -> "9.99".equals(((TextView) offer.findViewById(R.id.match_pay_much)).getText().toString()));
        // the sheet shows its price and its button
        assertTrue(offer.findViewById(R.id.match_pay_much).getWidth() > 1);
        assertTrue(offer.findViewById(R.id.tv_enter_pay).getWidth() > 1);
        offer.findViewById(R.id.tv_enter_pay).performClick();
        // Runs the dismissal posted by the click before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!offer.isShowing());
        // unpaid: no offer comment, and the button still offers the year
        Thread.sleep(300);
        for (Comment comment : comments(specials.ID)) {
            assertTrue(comment.CommentType != 34);
        }
        assertEquals(page.getString(R.string.pay_year), pay.getText().toString());
    }

    @Test
    public void theHostAddsAPicture() throws Exception {
        // Ann makes both channels herself, so she opens the page as its host and is offered no
        // membership.
        media.signUp("ann@example.com", "Ann", "Lee");
        Event specials = media.channel("Specials", "#Payment=9.99");
        final Event special = media.channel("Winter menu", "", "description", "Soups all week");
        final SpecialDetailActivity page = open(special, specials);
        assertEquals(View.GONE, page.findViewById(R.id.tv_pay_year).getVisibility());

        page.findViewById(R.id.post_image).performClick();
        final Dialog adding = ShadowDialog.getLatestDialog();
        adding.findViewById(R.id.comment_icon_btn).performClick();
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals(PickPhotoActivity.class.getName(), picker.getComponent().getClassName());
        File photo = TimelineBackend.picture("soup.img", 64, 48);
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{photo.getPath()}));
        // The picked photo is attached once the button carries a tag; sending earlier would go
        // without the picture.
        await(() -> adding.findViewById(R.id.comment_icon_btn).getTag() != null);

        adding.findViewById(R.id.send_comment).performClick();
        await(() -> !adding.isShowing());
        List<Comment> added = comments(special.ID);
        assertEquals(1, added.size());
        assertEquals(58, added.get(0).CommentType.intValue());
        assertTrue(added.get(0).PageUrl.endsWith(".jpg"));
        RecyclerView list = page.findViewById(R.id.rcy_list);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
