package com.garmeren.module.zodiac;

import static com.garmeren.android.testutil.MediaSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.ethereum.EthUtil;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.utils.Constant;
import com.garmeren.module.ModuleBackend;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Zodiacs kept on the chain (freeClaimType 100, horoscopes): the free claim picks the sign from
 * the birthday and claims it from the zodiac contract of the claim channel; a horoscope is sent to
 * another account through the same contract. Breeding pairs one's own single zodiac with another
 * one of the claim channel, and the breed check-in (a Rank 40 tile) tells of a baby on the way; a
 * breed's status screen counts down to the birth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ZodiacTest {
    private static final String PVK = "5KzodiacKey0123456789abcdefabcdef0123456789abcdefa";
    @Rule
    public ModuleBackend backend = new ModuleBackend();

    @Before
    public void setUp() throws Exception {
        ChainPage.reset();
        backend.signUp("zodiac@example.com", "Zoe");
        AppConfiguration.get().EOS_ACCOUNT_NAME = "zoe123451234";
        AppConfiguration.get().freeClaimType = 100;
        AppConfiguration.get().zodiacApiDomain = null;
        PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .putString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, PVK).commit();
    }

    @Test
    public void theFreeClaimTakesTheSignOfTheBirthdayFromTheChain() throws Exception {
        Event claims = backend.event("title", "Horoscopes", "transferinfo", "#onChain=cybzodiac11");
        AppConfiguration.get().freeClaimId = claims.ID;
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goClaimZodiac(list);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity claim = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // Next shows the sign of the chosen birthday (the pickers start at today), Claim claims it
        claim.findViewById(R.id.claim_button).performClick();
        assertEquals(View.VISIBLE, claim.findViewById(R.id.horoscope_image).getVisibility());
        claim.findViewById(R.id.claim_button).performClick();
        ChainPage.await(() -> ChainPage.pending() > 0);
        String script = ChainPage.answer(".zodiac('cybzodiac11').claim('zoe123451234',", "{\"result\":5}");
        assertTrue(script.contains("'" + PVK + "'"));
        ChainPage.await(claim::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(claim).getResultCode());
    }

    @Test
    public void theFreeClaimMakesAWalletWhoseKeyStaysOnThePhone() throws Exception {
        AppConfiguration.get().zodiacApiDomain = "zodiac.example";
        Event claims = backend.event("title", "Horoscopes", "transferinfo", "#onChain=cybzodiac11");
        AppConfiguration.get().freeClaimId = claims.ID;
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goClaimZodiac(list);
        Activity claim = Robolectric.buildActivity(ContainerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        claim.findViewById(R.id.claim_button).performClick();
        claim.findViewById(R.id.claim_button).performClick();
        ChainPage.await(() -> ChainPage.pending() > 0);
        ChainPage.answer(".zodiac('cybzodiac11').claim('zoe123451234',", "{\"result\":5}");
        ChainPage.await(claim::isFinishing);

        Event profile = backend.profile(AppConfiguration.get().ACCOUNT_ID);
        assertFalse(profile.TransferInfo, profile.hasTransferInfo("czKey"));
        assertTrue(EthUtil.verifyWallet(profile.getTransferInfo("czAddress")));
    }

    private static Chat keep(long id, int subType, long takenTime) {
        Chat dog = new Chat();
        dog.ID = id;
        dog.SubType = subType;
        dog.Radius = 1.0;
        dog.TakenTime = takenTime;
        Item item = new Item();
        item.id = id;
        item.type = Item.ITEM_TYPE_CHAT;
        item.content = new Gson().toJson(dog);
        item.save();
        return dog;
    }

    @Test
    public void theBreedStatusCountsDownToTheBirthAndShowsTheChild() {
        keep(1001L, 5, 0L);
        keep(1002L, 7, System.currentTimeMillis() + 2 * Constant.TIME_ONE_DAY + 60000L);
        Activity tile = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goZodiacBreedStatus(tile, 1001L, 1002L, 0L);
        Activity status = Robolectric.buildActivity(ContainerActivity.class, shadowOf(tile).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Waiting for the birth of the Leo baby", ((TextView) status.findViewById(R.id.tag_text_view)).getText().toString());
        assertEquals("Day 5 of 7", ((TextView) status.findViewById(R.id.progress_text_view)).getText().toString());

        keep(1003L, 2, 0L);
        EventBus.getBus().post(new ZodiacBreedStatusEvent(1003L));
        assertEquals("The Taurus baby is born", ((TextView) status.findViewById(R.id.tag_text_view)).getText().toString());
        assertEquals(View.INVISIBLE, status.findViewById(R.id.dueday_text_view).getVisibility());
        status.finish();
    }

    @Test
    public void aHoroscopeIsSentToAnotherAccount() throws Exception {
        Activity item = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goTransferZodiac(item, "Leo", 5L, "cybzodiac11");
        Activity transfer = Robolectric.buildActivity(ContainerActivity.class, shadowOf(item).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        ((EditText) transfer.findViewById(R.id.to_box)).setText("bob123451234");
        shadowOf(transfer).clickMenuItem(R.id.action_send);
        String script = ChainPage.answer(".zodiac('cybzodiac11').transfer('zoe123451234','bob123451234','5')", "{\"result\":true}");
        assertTrue(script.contains("'" + PVK + "'"));
        ChainPage.await(transfer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
    }

    @Test
    public void breedingPairsTheZodiacWithAnotherOfTheOwnersAndOpensTheBreedStatus() throws Exception {
        Event kennel = backend.event("title", "Kennel");
        AppConfiguration.get().freeClaimId = kennel.ID;
        Chat father = backend.post(kennel.ID, "title", "Rex", "type", "81", "subtype", "16", "extrainfo", "#gene=3a7f09c2#");
        Chat mother = backend.post(kennel.ID, "title", "Bella", "type", "81", "subtype", "16", "extrainfo", "#gene=5c1e42b8#");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ItemActivity item = backend.openItem(home, kennel.ID, father.ID);

        // Breed, as father, then the mother from the owner's kennel, then yes
        ModuleBackend.await(() -> item.findViewById(R.id.center_action_btn) != null);
        item.findViewById(R.id.center_action_btn).performClick();
        ModuleBackend.pickOption(item, 0);
        ModuleBackend.await(() -> item.getSupportFragmentManager().findFragmentByTag("dialogwindow") != null);
        DialogFragment dialog = (DialogFragment) item.getSupportFragmentManager().findFragmentByTag("dialogwindow");
        RecyclerView dogs = (RecyclerView) ((ViewGroup) dialog.getView().findViewById(R.id.content_layout)).getChildAt(0);
        ModuleBackend.await(() -> dogs.getAdapter().getItemCount() == 2 && dogs.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder holder = dogs.getChildViewHolder(dogs.getChildAt(i));
            if (((ChatZodiacVerticalHolder) holder).chat.ID.equals(mother.ID)) holder.itemView.performClick();
        }
        TimelineBackend.confirm();

        ModuleBackend.await(() -> shadowOf(item).peekNextStartedActivity() != null);
        Intent status = shadowOf(item).getNextStartedActivity();
        assertEquals(ContainerActivity.FRAGMENT_BREED_ZODIAC, status.getIntExtra("flag", 0));
        assertEquals(father.ID, (Long) status.getLongExtra("father_id", 0));
        assertEquals(mother.ID, (Long) status.getLongExtra("mother_id", 0));
        Comment mating = backend.comments(null, mother.ID, 8).get(0);
        assertEquals(81, mating.CommentType.intValue());
        assertEquals(father.ID, mating.PhotoID);
        item.finish();
    }

    @Test
    public void eachBreedCheckInTellsTheOwnerThatABabyIsOnTheWay() throws Exception {
        Event kennel = backend.event("title", "Kennel");
        AppConfiguration.get().freeClaimId = kennel.ID;
        backend.post(kennel.ID, "title", "Bella", "type", "81", "subtype", "16", "photoid", "77");
        Event checkIn = backend.event("title", "Breed", "startup", String.valueOf(Event.STARTUP_VIRTUAL), "rank", "40");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        ActivityHelper.goEvent(home, checkIn);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        ModuleBackend.await(() -> shadowOf(notifications).size() == 1);
        assertEquals(home.getString(R.string.soon_to_be_parent),
                shadowOf(shadowOf(notifications).getNotification(101)).getContentText().toString());

        // a check-in is told again the same day (only trigger keeps to once a day)
        notifications.cancelAll();
        ActivityHelper.goEvent(home, checkIn);
        ModuleBackend.await(() -> shadowOf(notifications).size() == 1);
    }

    @Test
    public void buyingWhileTheServerIsOutOfReachTakesTheWaitDownAndTellsOfTheNetworkError() throws Exception {
        Event kennel = backend.event("title", "Kennel");
        AppConfiguration.get().freeClaimId = kennel.ID;
        backend.signUp("seller@example.com", "Sam");
        Chat dog = backend.post(kennel.ID, "title", "Rex", "type", "81", "subtype", "16", "points", "5");
        backend.signIn("zodiac@example.com");
        ItemActivity item = backend.openItem(Robolectric.buildActivity(Activity.class).setup().get(), kennel.ID, dog.ID);
        ModuleBackend.await(() -> item.findViewById(R.id.left_action_btn) != null);

        // offline, with nothing kept on the phone (the settings' release data), so the profile lookup fails
        backend.backend.server.stop();
        DaoCore.clearCache();
        item.findViewById(R.id.left_action_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        ModuleBackend.await(() -> !progress.isShowing());
        assertTrue(shows(item.getWindow().getDecorView(), item.getString(R.string.net_error)));
        item.finish();
    }

    @Test
    public void anotherOwnersSingleZodiacShowsSingleAndItsClosedPageFollowsNoEdit() throws Exception {
        Event kennel = backend.event("title", "Kennel");
        backend.signUp("seller@example.com", "Sam");
        Chat dog = backend.post(kennel.ID, "title", "Rex", "type", "81", "subtype", "16");
        backend.signIn("zodiac@example.com");
        backend.posts(kennel.ID);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ItemActivity.goActivity(home, kennel.ID, dog.ID);
        ActivityController<ItemActivity> item = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ModuleBackend.await(() -> item.get().findViewById(R.id.center_action_btn) != null);
        assertEquals("Single", ((TextView) item.get().findViewById(R.id.center_action_btn)).getText().toString());

        TextView title = (TextView) item.get().findViewById(R.id.item_title_view);
        item.pause().stop().destroy();
        dog.Title = "Max";
        EventBus.getBus().post(new ChatChangedEvent(0, dog));
        assertEquals("Rex " + dog.ID, title.getText().toString());
    }

    @Test
    public void aSecondStatusUpdateLeavesOneCountdownSoTheBabyIsBornOnce() throws Exception {
        Event kennel = backend.event("title", "Kennel");
        Chat father = backend.post(kennel.ID, "title", "Rex", "type", "81", "subtype", "5");
        Chat mother = backend.post(kennel.ID, "title", "Bella", "type", "81", "subtype", "7",
                "photoid", String.valueOf(father.ID), "takentime", String.valueOf(System.currentTimeMillis() + 2500L));
        backend.getChat(father.ID);
        backend.getChat(mother.ID);
        Activity tile = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.goZodiacBreedStatus(tile, father.ID, mother.ID, 0L);
        ActivityController<ContainerActivity> status = Robolectric.buildActivity(ContainerActivity.class, shadowOf(tile).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();

        // the status is told again while open, as showCurrentStatus does
        EventBus.getBus().post(new ZodiacBreedStatusEvent(0L));
        ModuleBackend.await(() -> backend.comments(null, mother.ID, 10).size() >= 1);
        // the birth (a comment of type 10 on the mother) is not told again in the seconds after
        long end = System.currentTimeMillis() + 2500L;
        ModuleBackend.await(() -> System.currentTimeMillis() > end);
        assertEquals(1, backend.comments(null, mother.ID, 10).size());
        status.pause().stop().destroy();
    }
}
