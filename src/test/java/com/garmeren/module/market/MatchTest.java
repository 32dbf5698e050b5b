package com.garmeren.module.market;

import static com.garmeren.module.ModuleBackend.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.ModuleBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Matches: posting to a match channel walks the three match steps and posts the match (type 34, its
 * start typed as a date and kept in milliseconds, its price in cents, a live RTMP link); buying it
 * from its page goes through PayPal, whose stand-in answers unpaid, so no purchase is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void postAMatchThenBuyingItStaysUnpaid() throws Exception {
        mb.signUp("host@example.com", "Hal");
        Event matches = mb.event("title", "Chess matches", "startup", "34");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MatchFormActivity form = mb.postForm(home, matches, MatchFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Final");
        ((EditText) form.findViewById(R.id.name_edit_box)).setText("Ann and Bob");
        form.findViewById(R.id.btn_next).performClick();
        // The price field exists only once the first Next click has moved the form to its second
        // step.
        await(() -> form.findViewById(R.id.price_edit_box) != null);
        // Whole minutes only, since the form's date field has no seconds. Dividing by 60000 drops
        // the seconds, adding 1440 minutes moves it a day on, and multiplying restores
        // milliseconds. For example, 1,000,000,123 ms gives 16666 + 1440 = 18106 minutes, which is
        // 1,086,360,000 ms.
        long tomorrow = (System.currentTimeMillis() / 60000 + 24 * 60) * 60000; // the form takes minutes
        ((EditText) form.findViewById(R.id.duration_edit_box)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(tomorrow)));
        ((EditText) form.findViewById(R.id.message_edit_box)).setText("Best of three");
        ((EditText) form.findViewById(R.id.point_edit_box)).setText("100");
        ((EditText) form.findViewById(R.id.price_edit_box)).setText("2.5");
        form.findViewById(R.id.btn_next).performClick();
        // Likewise, the link field appears only on the third step.
        await(() -> form.findViewById(R.id.link_edit_box) != null);
        ((EditText) form.findViewById(R.id.link_edit_box)).setText("rtmp://live.example/final");
        form.findViewById(R.id.btn_next).performClick();
        // The post is sent when the form finishes, so the channel is read only after that.
        await(form::isFinishing);

        // Assumes the match just posted is the first post the channel returns.
        Chat match = mb.posts(matches.ID).get(0);
        assertEquals(Integer.valueOf(34), match.Type);
        // The price typed as "2.5" is kept in cents: 2.5 × 100 = 250.
        assertEquals(Integer.valueOf(250), match.CashPoints);
        assertEquals(Integer.valueOf(20), match.SubType);
        // This exact match holds only because seconds and milliseconds were dropped when computing
        // tomorrow.
        assertEquals(String.valueOf(tomorrow), match.getExtraInfo("time"));

        DaoCore.clearCache(); // the buyer is on another phone
        mb.signUp("fan@example.com", "Fay");
        ItemActivity page = mb.openItem(home, matches.ID, match.ID);
        await(() -> page.findViewById(R.id.pay_one_button) != null);
        page.findViewById(R.id.pay_one_button).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.tv_enter_pay).performClick();
        await(() -> "PayPal payment is not available".equals(ShadowToast.getTextOfLatestToast()));
        // A purchase would show as a comment starting "offer it". An empty list passes as well.
        for (Comment comment : mb.comments(matches.ID, match.ID, 6)) {
            assertEquals("no purchase is recorded", false, comment.Message != null && comment.Message.startsWith("offer it"));
        }
    }
}
