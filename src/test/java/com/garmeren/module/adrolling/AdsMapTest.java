package com.garmeren.module.adrolling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.android.eos.util.ChainUtil;
import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The on-chain ads map: an ad posted at the map's centre, read back by location as a map point,
 * and kept among the favourites (or taken down by its owner) from its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class AdsMapTest {
    private static final String PVK = "5KadsKey0123456789abcdefabcdef0123456789abcdefabcd";

    @Before
    public void setUp() {
        ChainPage.resetAsAlice(PVK);
    }

    @Test
    public void anAdIsPostedAtTheMapCentreAndReadBackAsAPoint() throws Exception {
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        AddAdsForJsActivity.goAddAdsForJsActivity(map, 5500L, "Ads", "cybads11", 31.23, 121.47);
        Activity add = Robolectric.buildActivity(AddAdsForJsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.title_edit_box)).setText("Noodles");
        ((EditText) add.findViewById(R.id.description_edit_box)).setText("Best in town");
        ((EditText) add.findViewById(R.id.price_edit_box)).setText("5");
        ((EditText) add.findViewById(R.id.amount_box)).setText("100.0000 SYS");
        add.findViewById(R.id.send_btn).performClick();
        String script = ChainPage.answer(".adrolling('cybads11').post('alice1234512','5500','0','", "{\"result\":\"9\"}");
        assertTrue(script, script.endsWith("'100.0000 SYS',5,31.23,121.47)"));
        String data = script.substring(script.indexOf("'0','") + 5, script.indexOf("','100.0000 SYS'"));
        assertEquals("Noodles", new JSONObject(data).getString("Title"));
        assertTrue(add.isFinishing());

        final AtomicReference<List<Chat>> points = new AtomicReference<>();
        ChainUtil.getAdsbyLocation("cybads11", "ads-5500", PVK, true, "60", 31.2, 121.5, 0.1, new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> chatList) {
                points.set(chatList);
            }
        });
        String ad = new Gson().toJson(new Gson().fromJson("{\"id\":\"9 \",\"balance\":\"100.0000 SYS\",\"owner\":\"alice1234512\"}", JSONHolder.class).with(data));
        ChainPage.answer(".get_posts_by_location(31.2,121.5,0.1)", "{\"result\":[" + ad + "]}");
        Chat point = points.get().get(0);
        assertEquals("9", point.EOS_ADROLLING_CHAIN_ITEM_ID);
        assertEquals(31.23, point.Lat, 1e-9);
        assertEquals(121.47, point.Log, 1e-9);
        assertEquals(5L, (long) point.Points);
        assertEquals("cybads11", point.getExtraInfo("onChain"));
    }

    @Test
    public void anAdIsKeptAmongTheFavouritesAndItsOwnerTakesItDown() {
        Chat ad = new Chat();
        ad.Title = "Noodles";
        ad.EOS_ADROLLING_CHAIN_ITEM_ID = "9";
        ad.EOS_ADROLLING_ITEM_CHAIN_OWNER = "alice1234512";
        ad.ExtraInfo = " #onChain=cybads11";
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        AdsForJsItemActivity.go(map, new Gson().toJson(ad));
        Activity page = Robolectric.buildActivity(AdsForJsItemActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();

        page.findViewById(R.id.fav_btn).performClick();
        ChainPage.answer(".adrolling('cybads11').favorite('alice1234512','9')", "{\"result\":true}");
        assertEquals("Unfavorite", ((Button) page.findViewById(R.id.fav_btn)).getText().toString());
        page.findViewById(R.id.fav_btn).performClick();
        ChainPage.answer(".adrolling('cybads11').unfavorite('alice1234512','9')", "{\"result\":true}");

        assertNotNull(page.findViewById(R.id.delete_btn));
        page.findViewById(R.id.delete_btn).performClick();
        ChainPage.answer(".adrolling('cybads11').remove('alice1234512','9')", "{\"result\":true}");
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    /** An ad as the adrolling contract lists it. */
    static class JSONHolder {
        String id;
        String balance;
        String owner;
        String data;

        JSONHolder with(String data) {
            this.data = data;
            return this;
        }
    }
}
