package com.garmeren.module.eos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.util.ChainPage;
import com.garmeren.module.ModuleBackend;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Chatting with a chain friend: the room shows the messages the chat contract holds for the pair,
 * and a typed line is shown at once and sent to the contract.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainPage.Recorder.class)
public class ChainChatTest {
    private static final String PVK = "5KchatKey0123456789abcdefabcdef0123456789abcdefabc";
    @Rule
    public final ModuleBackend backend = new ModuleBackend();

    @Before
    public void setUp() {
        ChainPage.resetAsAlice(PVK);
    }

    @Test
    public void theRoomShowsTheChainMessagesAndSendsALine() {
        Intent intent = new Intent().putExtra("flag", ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM)
                .putExtra("onChain", "cybchat11").putExtra("title", "bob123451234");
        ChainChatRoomActivity room = Robolectric.buildActivity(ChainChatRoomActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        EosHotNewsBean hello = new EosHotNewsBean();
        hello.setDescription("hello alice");
        hello.setCreate_time(1700000000000L);
        String messages = "{\"result\":[{\"id\":\"3\",\"from\":\"bob123451234\",\"msg\":" + new Gson().toJson(new Gson().toJson(hello)) + ",\"ctime\":1700000000}]}";
        String load = ChainPage.answer(".chat('cybchat11').get_room_messages('alice1234512','bob123451234')", messages);
        assertTrue(load.contains("'" + PVK + "'"));
        RecyclerView list = (RecyclerView) room.findViewById(R.id.list_view);
        int shown = list.getAdapter().getItemCount();
        assertTrue(shown >= 1);

        ((EditText) room.findViewById(R.id.message_edit_box)).setText("hi bob");
        room.findViewById(R.id.send_btn).performClick();
        assertEquals(shown + 1, list.getAdapter().getItemCount());
        String sent = ChainPage.answer(".chat('cybchat11').send('alice1234512','bob123451234','", "{\"result\":true}");
        String body = sent.substring(sent.indexOf("bob123451234','") + 15, sent.length() - 2);
        assertEquals("hi bob", new Gson().fromJson(body, EosHotNewsBean.class).getDescription());
        assertEquals("", ((EditText) room.findViewById(R.id.message_edit_box)).getText().toString());
    }

    @Test
    public void aSentLineStaysOnceWhenTheRoomReloads() {
        Intent intent = new Intent().putExtra("flag", ChainChatRoomActivity.FRAGMENT_FRIENDS_CHAT_ROOM)
                .putExtra("onChain", "cybchat11").putExtra("title", "bob123451234");
        ChainChatRoomActivity room = Robolectric.buildActivity(ChainChatRoomActivity.class, intent).setup().get();
        String room1 = ".chat('cybchat11').get_room_messages('alice1234512','bob123451234')";
        String hello = "{\"id\":\"3\",\"from\":\"bob123451234\",\"msg\":\"hello alice\",\"ctime\":1700000000}";
        ChainPage.answer(room1, "{\"result\":[" + hello + "]}");
        ((EditText) room.findViewById(R.id.message_edit_box)).setText("hi bob");
        room.findViewById(R.id.send_btn).performClick();
        String sent = ChainPage.answer(".chat('cybchat11').send('alice1234512','bob123451234','", "{\"result\":true}");
        String body = sent.substring(sent.indexOf("bob123451234','") + 15, sent.length() - 2);
        RecyclerView list = (RecyclerView) room.findViewById(R.id.list_view);
        EosHotNewsBean fromBob = new EosHotNewsBean();
        fromBob.setAccount_id(7L);
        fromBob.setAccountName("bob123451234");

        // bob writes before the chain holds the line: the room reloads and still shows it (the
        // line and hello, each under its time)
        EventBus.getBus().post(fromBob);
        ChainPage.answer(room1, "{\"result\":[" + hello + "]}");
        assertEquals(4, list.getAdapter().getItemCount());
        // once the chain holds it, it is shown once
        EventBus.getBus().post(fromBob);
        long at = new Gson().fromJson(body, EosHotNewsBean.class).getCreate_time() / 1000;
        ChainPage.answer(room1, "{\"result\":[" + hello + ",{\"id\":\"4\",\"from\":\"alice1234512\",\"msg\":"
                + new Gson().toJson(body) + ",\"ctime\":" + at + "}]}");
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
