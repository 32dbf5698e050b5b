package com.garmeren.module.fund;

import static com.garmeren.module.ModuleBackend.await;
import static com.garmeren.module.ModuleBackend.menu;
import static com.garmeren.module.ModuleBackend.pickOption;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.ModuleBackend;
import com.garmeren.module.fund.activity.CreateDonateActivity;
import com.garmeren.module.fund.activity.CreateFundActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Funding a campaign: posting to a fund channel opens the campaign form, whose three pages and
 * submission chain create the campaign on the backend with its chat and news rooms and its cover;
 * the owner posts an update from the campaign's page; a donation from it goes through the Stripe
 * pay plug-in, which answers unpaid, so nothing is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class FundCampaignTest {
    @Rule
    public final ModuleBackend mb = new ModuleBackend();

    @Test
    public void postingToAFundChannelCreatesTheCampaignItsOwnerUpdatesItAndADonationStaysUnpaid() throws Exception {
        mb.signUp("owner@example.com", "Olga");
        Event categories = mb.event("title", "Fund categories");
        Event health = mb.event("title", "Health");
        mb.forward(categories.ID, health.ID);
        Event funds = mb.event("title", "Campaigns", "startup", "33", "transferinfo", "#kmenu=" + categories.ID);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CreateFundActivity activity = mb.postForm(home, funds, CreateFundActivity.class);
        ((EditText) activity.findViewById(R.id.title_edit_box)).setText("Clinic roof");
        ((EditText) activity.findViewById(R.id.description_edit_box)).setText("The roof leaks.");
        menu(activity, R.id.action_next);
        ((EditText) activity.findViewById(R.id.goal_edit_box)).setText("500");
        activity.findViewById(R.id.category_edit_box).performClick();
        pickOption(activity, 0);
        menu(activity, R.id.action_next);
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("photos", new String[]{coverPhoto()}));
        menu(activity, R.id.action_done);
        await(activity::isFinishing);

        List<Event> made = campaigns(funds);
        assertEquals(1, made.size());
        Event campaign = mb.getEvent(made.get(0).ID);
        assertEquals("Clinic roof", campaign.DeviceName);
        assertEquals(Integer.valueOf(500), campaign.Points);
        assertEquals(health.ID, campaign.OriginalID);
        assertTrue(campaign.hasTransferInfo("chatRoom") && campaign.hasTransferInfo("newsRoom"));
        assertTrue(campaign.CoverUrl.endsWith(".jpg"));

        // The owner posts an update from the campaign's page.
        ActivityHelper.goEvent(home, campaign);
        EventTimelineActivity own = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> own.findViewById(R.id.update_btn) != null && own.findViewById(R.id.update_btn).isShown());
        own.findViewById(R.id.update_btn).performClick();
        Intent ask = shadowOf(own).getNextStartedActivityForResult().intent;
        ContainerActivity enter = Robolectric.buildActivity(ContainerActivity.class, ask).setup().get();
        ((EditText) enter.findViewById(R.id.text_box)).setText("The roofer comes on Monday.");
        shadowOf(enter).clickMenuItem(R.id.action_done);
        shadowOf(own).receiveResult(ask, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
        await(() -> "Add updates success".equals(ShadowToast.getTextOfLatestToast()));
        Chat update = mb.posts(campaign.ID).get(0);
        assertEquals(Integer.valueOf(33), update.Type);
        assertEquals("The roofer comes on Monday.", update.Message);

        // The owner takes payments through Stripe; a donor gives 5 dollars.
        mb.bindStripe(home, "acct_olga");
        DaoCore.clearCache(); // the donor is on another phone
        mb.signUp("donor@example.com", "Dan");
        ActivityHelper.goEvent(home, campaign); // as the campaign's tile does
        EventTimelineActivity page = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> page.findViewById(R.id.donate_btn) != null && page.findViewById(R.id.donate_btn).isShown());
        page.findViewById(R.id.donate_btn).performClick();
        Intent donate = shadowOf(page).getNextStartedActivity();
        assertEquals(CreateDonateActivity.class.getName(), donate.getComponent().getClassName());
        CreateDonateActivity donation = Robolectric.buildActivity(CreateDonateActivity.class, donate).setup().get();
        ((EditText) donation.findViewById(R.id.amount_box)).setText("5");
        donation.findViewById(R.id.confirm_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Stripe payment is not available".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(donation.isFinishing());
        for (Comment comment : mb.comments(campaign.ID, campaign.ID, 1)) {
            assertFalse("no donation is recorded", comment.CommentType != null && comment.CommentType == 33);
        }
    }

    @Test
    public void aDonationToAnOwnerWithoutStripeDoesNotBlockTheScreen() throws Exception {
        mb.signUp("owner@example.com", "Olga");
        Event campaign = mb.event("title", "Clinic roof", "startup", "33", "transferinfo", "#chatRoom=1 #newsRoom=2");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DaoCore.clearCache(); // the donor is on another phone
        mb.signUp("donor@example.com", "Dan");
        ActivityHelper.goEvent(home, campaign); // as the campaign's tile does
        EventTimelineActivity page = Robolectric.buildActivity(EventTimelineActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> page.findViewById(R.id.donate_btn) != null && page.findViewById(R.id.donate_btn).isShown());
        page.findViewById(R.id.donate_btn).performClick();
        CreateDonateActivity donation = Robolectric.buildActivity(CreateDonateActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) donation.findViewById(R.id.amount_box)).setText("5");
        donation.findViewById(R.id.confirm_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertFalse(donation.isFinishing());
    }

    /** The owner's campaigns: the events of their profile with StartUp 33, but the channel. */
    private List<Event> campaigns(final Event funds) throws Exception {
        final AtomicReference<List<Event>> found = new AtomicReference<>();
        EventProxy.getInstance().command(AppConfiguration.get().PROFILE_ID, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                List<Event> mine = new ArrayList<>();
                for (Event event : events) {
                    if (event.StartUp != null && event.StartUp == 33 && !event.ID.equals(funds.ID)) {
                        mine.add(event);
                    }
                }
                found.set(mine);
            }
        });
        await(() -> found.get() != null);
        return found.get();
    }

    private static String coverPhoto() throws Exception {
        File file = File.createTempFile("cover", ".img.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }
}
