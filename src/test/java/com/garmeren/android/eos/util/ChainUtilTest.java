package com.garmeren.android.eos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.BalanceCallback;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.model.Chat;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ChainUtilTest {

    @Before
    public void setUp() {
        // Clears pages left by earlier tests and sets the contract ids.
        ChainPage.reset();
        // This domain appears in the calls matched below.
        AppConfiguration.get().chainDomain = "http://chain.localhost";
    }

    @Test
    public void chainInfoIsKeptForTheCallsThatFollow() {
        final List<Boolean> loaded = new ArrayList<>();
        ChainUtil.loadChainInfo(new StateCallback() {
            @Override
            public void callback(boolean success) {
                loaded.add(success);
            }
        });
        // The chain_id in the answer is kept in AppConfiguration.ChainID.
        ChainPage.answer("EosSdk.utils.get_chain_info('http://chain.localhost')", "{\"result\":{\"chain_id\":\"cafe01\"}}");
        assertEquals("[true]", loaded.toString());
        assertEquals("cafe01", AppConfiguration.get().ChainID);

        final AtomicReference<List<String>> balances = new AtomicReference<>();
        ChainUtil.getBalance("alice1234512", new BalanceCallback() {
            @Override
            public void callback(boolean success, List<String> result) {
                balances.set(result);
            }
        });
        String script = ChainPage.answer("get_balance('alice1234512','eosio.token')", "{\"result\":[\"12.5000 SYS\"]}");
        // The next call sets up the SDK with both the domain and the chain id kept from the first
        // call.
        assertTrue(script, script.contains("EosSdk.use('http://chain.localhost','cafe01')"));
        assertEquals("[12.5000 SYS]", balances.get().toString());
    }

    @Test
    public void storiesComeBackAsChainRowsAndAreThenServedFromTheCache() {
        final AtomicReference<List<Chat>> rows = new AtomicReference<>();
        ChainListCallback callback = new ChainListCallback() {
            @Override
            public void callback(boolean success, List<Chat> chatList) {
                rows.set(chatList);
            }
        };
        // With true, the list comes from the chain. The 7 comes back as each row's Radius.
        ChainUtil.getList("alice1234512", "[\"bob123451234\"]", "5Kpvk", "cybstory", 0, 7, 0, "", true, "60", "0", 20, callback);
        String script = ChainPage.answer("story('cybstory').get_posts([\"bob123451234\"],1000)",
                "{\"result\":[{\"id\":\"9\",\"owner\":\"bob123451234\",\"refid\":\"0\",\"channelid\":3,\"msg\":\"sunset\",\"uri\":\"http://s3/p.jpg\"}]}");
        // The key passed in is written into the script.
        assertTrue(script.contains("'5Kpvk'"));
        Chat story = rows.get().get(0);
        assertEquals(9L, (long) story.ID);
        assertEquals("bob123451234", story.m_LastName);
        // Rows map as follows: id to ID, owner to m_LastName, Type 83, and ExtraInfo naming the
        // contract. msg and uri go into Message as EosHotNewsBean JSON.
        assertEquals(83, (int) story.Type);
        assertEquals(7.0, story.Radius, 0);
        assertEquals("#onchain=cybstory", story.ExtraInfo);
        EosHotNewsBean body = new Gson().fromJson(story.Message, EosHotNewsBean.class);
        assertEquals("sunset", body.getDescription());
        assertEquals("http://s3/p.jpg", body.getImage_url());

        rows.set(null);
        ChainUtil.getList("alice1234512", "[\"bob123451234\"]", "5Kpvk", "cybstory", 0, 7, 0, "", false, "60", "0", 20, callback);
        // With false, no page opens: the rows are served from the cache filled by the first call.
        assertEquals(0, ChainPage.pending());
        assertEquals("bob123451234", rows.get().get(0).m_LastName);
    }

    @Test
    public void anErrorLineFailsTheCall() {
        final AtomicReference<Boolean> ok = new AtomicReference<>();
        ChainUtil.getPublicKey("short", new PublicKeyCallback() {
            @Override
            public void callback(boolean success, String publicKey) {
                ok.set(success);
            }
        });
        // A logged line that is an error rather than a JSON result makes the callback report
        // failure.
        ChainPage.answer("EosSdk.pvk_to_puk('short')", "error: invalid private key");
        assertFalse(ok.get());
    }

    @Test
    public void quotesInAMessageStayInsideTheScriptString() {
        // Mixes both quote kinds, a percent sequence, a backslash and a closing script tag.
        String message = "it's \"mine\" %27 \\ </script>";
        ChainUtil.sendChatComment("cybchat", "alice1234512", "bob123451234", message, "5Kpvk", new StateCallback() {
            @Override
            public void callback(boolean success) {
            }
        });
        assertEquals(1, ChainPage.pending());
        String raw = ChainPage.rawScript();
        // The apostrophe is sent escaped. The '%' is escaped too, so no percent sequence reaches
        // the loaded script.
        assertFalse(raw, raw.contains("it's"));
        assertFalse(raw, raw.contains("%27"));
        String script = ChainPage.answer(".chat('cybchat').send('alice1234512','bob123451234','", "{\"result\":true}");
        // Once unescaped, the message sits verbatim inside the script's last quoted argument.
        assertTrue(script, script.endsWith("'" + message + "')"));
    }
}
