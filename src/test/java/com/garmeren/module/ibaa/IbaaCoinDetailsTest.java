package com.garmeren.module.ibaa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TimelineBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The IBAA coin page (ContainerActivity flag 33, from the coin's map tile): the coin channel's
 * figures, and its daily price series and market figures from the channel's chats.
 */
@RunWith(RobolectricTestRunner.class)
public class IbaaCoinDetailsTest {
    @Rule
    public final TimelineBackend backend = TimelineBackend.signedUp("coin@example.com", "Coin", "Keeper");

    private void quote(long coin, int subType, String figures) throws Exception {
        AtomicReference<Chat> made = new AtomicReference<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "IBAA"));
        params.add(new NameValue("message", figures));
        params.add(new NameValue("type", 1));
        params.add(new NameValue("subtype", subType));
        ChatProxy.getInstance().chatApi(coin, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                made.set(chat);
            }
        });
        TimelineBackend.await(() -> made.get() != null);
    }

    @Test
    public void theCoinPageShowsThePriceChangeAndTheMarketFigures() throws Exception {
        Activity page = openCoinPage();
        TimelineBackend.await(() -> "3.46B".equals(text(page, R.id.text_volume_value)));
        assertEquals("12.0B", text(page, R.id.text_market_cap_value));
        assertEquals("IBAA", text(page, R.id.top_title));
        TimelineBackend.await(() -> text(page, R.id.text_wave).contains("0.5"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theCoinPageShowsItsFiguresWhereTheDecimalSeparatorIsAComma() throws Exception {
        Activity page = openCoinPage();
        TimelineBackend.await(() -> "3.46B".equals(text(page, R.id.text_volume_value)));
        TimelineBackend.await(() -> text(page, R.id.text_wave).contains("0.5"));
    }

    /** A coin channel with a price series and market figures, opened from its map tile. */
    private Activity openCoinPage() throws Exception {
        Event coin = backend.channel("IBAA", "#bottomAds=0");
        quote(coin.ID, 1, "{\"price_usd\":[[1700000000000,1.0],[1700086400000,1.5]]}");
        quote(coin.ID, 0, "{\"volume_24h\":3456000000,\"market_cap\":12000000000}");

        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        ContainerActivity.go(map, ContainerActivity.FRAGMENT_IBAACN_COIN_DETAILS, coin.ID, "IBAA");
        Activity page = Robolectric.buildActivity(ContainerActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        return page;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
