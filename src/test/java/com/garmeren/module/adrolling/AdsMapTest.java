package com.garmeren.module.adrolling;

import static com.garmeren.module.ModuleBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.testutil.Backend;
import com.garmeren.android.testutil.MediaSupport;
import com.garmeren.module.ModuleBackend;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The on-chain ads map, as a tab's page helper opens it (#Style=6): the ads the contract lists
 * around the centre show as markers, a marker's tap opens its ad, kept among the favourites (or
 * taken down by its owner) from its page, and the add button posts an ad at the map's centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class AdsMapTest {
    private static final String PVK = "5KadsKey0123456789abcdefabcdef0123456789abcdefabcd";

    @Rule
    public final ModuleBackend mb = new ModuleBackend();
    private Event channel;
    private DefaultActivity tab;

    @Before
    public void openTheMap() throws Exception {
        mb.signUp("alice@example.com", "Alice");
        // Every script expected below carries the account 'alice1234512', so that must be the
        // account this sign-in yields.
        ChainPage.resetAsSignedIn(PVK);
        // The app's location is the same point as the channel's geocode. That point is what the
        // expected get_posts_by_location prefix and the trailing 31.2,121.5 of the post script
        // rely on.
        AppConfiguration.get().lat = 31.2;
        AppConfiguration.get().lng = 121.5;
        // #onChain names the contract that appears in every script. #Style=6 makes the page helper
        // open the ads map.
        channel = mb.event("title", "Ads", "startup", "55", "radius", "101", "geocode", "31.2,121.5",
                "transferinfo", "#onChain=cybads11 #Style=6 #iRadius=1000");
        tab = Robolectric.buildActivity(DefaultActivity.class).setup().visible().get();
        Fragment page = new PageItemFragmentHelper(tab, channel, 0, null, channel, null).getPagerItemFragmentHelper();
        tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // the map asks the contract for the ads around its centre: two, some 20 m apart
        await(() -> ChainPage.pending() > 0);
        // The answer matches on this prefix, so the arguments after the centre are left open.
        ChainPage.answer(".adrolling('cybads11').get_posts_by_location(31.2,121.5,", "{\"result\":["
                + ad("9", "Noodles", 31.2001, 121.5) + "," + ad("10", "Dumplings", 31.1999, 121.5002) + "]}");
        await(() -> marker(tab.getWindow().getDecorView(), "Noodles") != null
                && marker(tab.getWindow().getDecorView(), "Dumplings") != null);
    }

    @Test
    public void anAdsMarkerOpensItsPageWhereItIsKeptAmongTheFavouritesAndTakenDown() {
        marker(tab.getWindow().getDecorView(), "Dumplings").performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(AdsForJsItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("10", new Gson().fromJson(open.getStringExtra("json"), Chat.class).EOS_ADROLLING_CHAIN_ITEM_ID);
        Activity page = Robolectric.buildActivity(AdsForJsItemActivity.class, open).setup().get();

        // Each tap sends one contract call. The button reads "Unfavorite" only after favorite has
        // been answered true.
        page.findViewById(R.id.fav_btn).performClick();
        ChainPage.answer(".adrolling('cybads11').favorite('alice1234512','10')", "{\"result\":true}");
        assertEquals("Unfavorite", ((Button) page.findViewById(R.id.fav_btn)).getText().toString());
        page.findViewById(R.id.fav_btn).performClick();
        ChainPage.answer(".adrolling('cybads11').unfavorite('alice1234512','10')", "{\"result\":true}");

        // The delete button is expected here because the ad's owner is the signed-in account.
        assertNotNull(page.findViewById(R.id.delete_btn));
        page.findViewById(R.id.delete_btn).performClick();
        ChainPage.answer(".adrolling('cybads11').remove('alice1234512','10')", "{\"result\":true}");
        // The removal's answer finishes the page only once the looper has run.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theAddButtonPostsAnAdAtTheMapCentre() throws Exception {
        // posting an ad needs a phone number on the profile
        Backend.updateProfile(ModuleBackend::await, "phonestr", "5550100");

        View add = tab.findViewById(R.id.image_ads_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        final Intent[] form = new Intent[1];
        // A one-slot array holds the intent, because the lambda can only capture effectively final
        // locals.
        await(() -> (form[0] = shadowOf(tab).getNextStartedActivity()) != null);
        Activity addPage = Robolectric.buildActivity(AddAdsForJsActivity.class, form[0]).setup().get();
        ((EditText) addPage.findViewById(R.id.title_edit_box)).setText("Noodles");
        ((EditText) addPage.findViewById(R.id.description_edit_box)).setText("Best in town");
        ((EditText) addPage.findViewById(R.id.price_edit_box)).setText("5");
        ((EditText) addPage.findViewById(R.id.amount_box)).setText("100.0000 SYS");
        addPage.findViewById(R.id.send_btn).performClick();
        // The arguments are account, channel ID, '0', the data JSON, the amount, the price and the
        // centre. The answer "9" stands for the new ad's id.
        String script = ChainPage.answer(".adrolling('cybads11').post('alice1234512','" + channel.ID + "','0','", "{\"result\":\"9\"}");
        assertTrue(script, script.endsWith("'100.0000 SYS',5,31.2,121.5)"));
        // The offset 5 skips the five characters of "'0','" to reach the start of the JSON.
        String data = script.substring(script.indexOf("'0','") + 5, script.indexOf("','100.0000 SYS'"));
        assertEquals("Noodles", new JSONObject(data).getString("Title"));
        assertTrue(addPage.isFinishing());
    }

    /** An ad as the adrolling contract lists it, its fields as the add page writes them. */
    private static String ad(String id, String title, double lat, double lng) throws Exception {
        JSONObject data = new JSONObject().put("Title", title).put("Message", "").put("Points", "5")
                .put("Lat", String.valueOf(lat)).put("Log", String.valueOf(lng));
        // The id carries a trailing space, yet the marker test expects the ad's page to hold "10"
        // without it.
        return new JSONObject().put("id", id + " ").put("balance", "100.0000 SYS").put("owner", "alice1234512")
                .put("data", data.toString()).toString();
    }

    /** The map's marker whose point has this title. */
    private static View marker(View view, String title) {
        // Markers are the views tagged with a List whose content description is the ad's title.
        return MediaSupport.find(view, v -> v.getTag() instanceof List && title.equals(String.valueOf(v.getContentDescription())));
    }
}
