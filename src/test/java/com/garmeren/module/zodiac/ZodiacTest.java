package com.garmeren.module.zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.EventBus;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.utils.Constant;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Zodiacs kept on the chain (freeClaimType 100, horoscopes): the free claim picks the sign from
 * the birthday and claims it from the zodiac contract of the claim channel; a horoscope is sent to
 * another account through the same contract. A breed's status screen counts down to the birth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ZodiacTest {
    private static final String PVK = "5KzodiacKey0123456789abcdefabcdef0123456789abcdefa";
    private TimelineBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TimelineBackend.start();
        ChainPage.reset();
        backend.signUp("zodiac@example.com", "Zoe", "Diac");
        AppConfiguration.get().EOS_ACCOUNT_NAME = "zoe123451234";
        AppConfiguration.get().freeClaimType = 100;
        AppConfiguration.get().zodiacApiDomain = null;
        PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .putString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, PVK).commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theFreeClaimTakesTheSignOfTheBirthdayFromTheChain() throws Exception {
        Event claims = backend.channel("Horoscopes", "#onChain=cybzodiac11");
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
}
