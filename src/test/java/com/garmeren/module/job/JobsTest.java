package com.garmeren.module.job;

import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.ModuleBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs: posting to a job board opens the job form, which posts the job with its pay; a worker
 * offers on it from the job's page, and the owner accepts the offer from the offer list, which gives
 * the job to the worker.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void postAJobTakeAnOfferAndGiveTheJobToTheWorker() throws Exception {
        mb.signUp("owner@example.com", "Ola");
        Event board = mb.event("title", "Odd jobs", "startup", "28");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Chat job = postJob(home, board);
        assertEquals(Integer.valueOf(28), job.Type);
        assertEquals(Integer.valueOf(2550), job.CashPoints);

        // A worker offers on the job from its page.
        DaoCore.clearCache();
        mb.signUp("worker@example.com", "Wim");
        Long worker = AppConfiguration.get().ACCOUNT_ID;
        ItemActivity page = openJob(home, board, job);
        page.findViewById(R.id.offer_button).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        ((EditText) offer.findViewById(R.id.set_price)).setText("30");
        ((EditText) offer.findViewById(R.id.set_remarks)).setText("Can do it Sunday");
        offer.findViewById(R.id.offer_job).performClick();
        await(() -> page.getString(R.string.del_offer).equals(((android.widget.TextView) page.findViewById(R.id.offer_button)).getText().toString()));

        // The owner accepts it.
        DaoCore.clearCache();
        mb.signIn("owner@example.com");
        ItemActivity own = openJob(home, board, job);
        await(() -> ((android.widget.TextView) own.findViewById(R.id.offer_button)).getText().toString().startsWith("1 "));
        own.findViewById(R.id.offer_button).performClick();
        Intent offers = shadowOf(own).getNextStartedActivity();
        assertEquals(JobOfferListActivity.class.getName(), offers.getComponent().getClassName());
        JobOfferListActivity list = Robolectric.buildActivity(JobOfferListActivity.class, offers).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.list_view);
        await(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(list::isFinishing);
        Chat taken = mb.getChat(job.ID);
        assertEquals(Integer.valueOf(1), taken.SubType);
        assertEquals(worker, taken.OriginalID);
    }

    @Test
    public void aWorkerSeesTheirOfferWhenTheyOpenTheJobAgain() throws Exception {
        mb.signUp("owner@example.com", "Ola");
        Event board = mb.event("title", "Odd jobs", "startup", "28");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Chat job = postJob(home, board);

        DaoCore.clearCache();
        mb.signUp("worker@example.com", "Wim");
        ItemActivity page = openJob(home, board, job);
        page.findViewById(R.id.offer_button).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        ((EditText) offer.findViewById(R.id.set_price)).setText("30");
        offer.findViewById(R.id.offer_job).performClick();
        await(() -> page.getString(R.string.del_offer).equals(((android.widget.TextView) page.findViewById(R.id.offer_button)).getText().toString()));

        // Opened again, the page lists the job's comments from the phone, the offer among them.
        ItemActivity again = openJob(home, board, job);
        await(() -> again.getString(R.string.del_offer).equals(((android.widget.TextView) again.findViewById(R.id.offer_button)).getText().toString()));
    }

    /** Posts "Paint the fence" for 25.5 on the board through its form. */
    private Chat postJob(Activity home, Event board) throws Exception {
        JobFormActivity form = mb.postForm(home, board, JobFormActivity.class);
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Paint the fence");
        ((EditText) form.findViewById(R.id.message_edit_box)).setText("About 20 metres");
        ((EditText) form.findViewById(R.id.price_edit_box)).setText("25.5");
        menu(form, R.id.action_done);
        await(form::isFinishing);
        return mb.posts(board.ID).get(0);
    }

    private ItemActivity openJob(Activity home, Event board, Chat job) throws Exception {
        ItemActivity page = mb.openItem(home, board.ID, job.ID);
        await(() -> page.findViewById(R.id.offer_button) != null);
        return page;
    }
}
