package com.garmeren.module.ama;

import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.model.Chat;
import com.garmeren.module.ModuleBackend;
import com.garmeren.module.sat.SatAmaSetPointActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * AMA: a visitor asks a free question on someone's AMA page (the profile's option 16) and it is
 * listed there; once the owner sets a price from their own page, a question must be paid first,
 * and with PayPal's stand-in answering unpaid it is not posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AmaTest {
    private static final long AMA = 16L;
    @Rule
    public final ModuleBackend mb = new ModuleBackend();
    private ActivityController<AmaActivity> shown;

    @Test
    public void askForFreeThenThePricedQuestionStaysUnpaid() throws Exception {
        mb.signUp("olga@example.com", "Olga");
        Long olga = AppConfiguration.get().ACCOUNT_ID;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        DaoCore.clearCache(); // the visitor is on another phone
        mb.signUp("vic@example.com", "Vic");
        AmaActivity page = open(home, olga);
        ask(page, "What are you reading?");
        await(() -> questions().size() == 1);
        assertEquals("What are you reading?", questions().get(0).Message);
        assertEquals(olga, questions().get(0).OriginalID);

        // Olga asks 3 dollars an answer from her own page.
        DaoCore.clearCache();
        mb.signIn("olga@example.com");
        AmaActivity own = open(home, olga);
        await(() -> own.findViewById(R.id.set_point_btn) != null);
        own.findViewById(R.id.set_point_btn).performClick();
        Intent set = shadowOf(own).getNextStartedActivity();
        assertEquals(SatAmaSetPointActivity.class.getName(), set.getComponent().getClassName());
        SatAmaSetPointActivity price = Robolectric.buildActivity(SatAmaSetPointActivity.class, set).setup().get();
        LinearLayout boxes = (LinearLayout) ((android.view.ViewGroup) price.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) boxes.getChildAt(1)).setText("3");
        menu(price, R.id.action_done);
        await(price::isFinishing);
        assertEquals(Integer.valueOf(300), mb.profile(olga).m_CashPointsAMA);

        DaoCore.clearCache();
        mb.signIn("vic@example.com");
        AmaActivity again = open(home, olga);
        ask(again, "And next?");
        await(() -> "PayPal payment is not available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, questions().size());
    }

    /** Opens a profile's AMA page as its option 16 does; the page shown before is left (closed). */
    private AmaActivity open(Activity home, Long account) throws Exception {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        AmaActivity.goActivity(home, AMA, account);
        shown = Robolectric.buildActivity(AmaActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        AmaActivity page = shown.get();
        await(() -> page.findViewById(R.id.user_name_view) != null);
        return page;
    }

    private static void ask(AmaActivity page, String question) throws Exception {
        await(() -> page.findViewById(R.id.question_content_box) != null);
        ((EditText) page.findViewById(R.id.question_content_box)).setText(question);
        page.findViewById(R.id.submit_btn).performClick();
    }

    private List<Chat> questions() throws Exception {
        return mb.posts(AMA);
    }
}
