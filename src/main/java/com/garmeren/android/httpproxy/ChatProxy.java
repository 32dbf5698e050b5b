package com.garmeren.android.httpproxy;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chats (the items of a channel: posts, messages, rooms...). A chat read or written here is kept
 * as an Item of type 2, so that it opens again without the network.
 *
 * Requests (GET on the web service, like the other proxies):
 *   action=addChat&id=<channel id>[&cid=<chat id>]&<chat fields>   adds a chat to the channel, or
 *       with cid changes that chat; answer {"ret":true,"item":{chat},"comments":[comment...]}
 *   action=getChat&cid=<chat id>                                      one chat with its comments,
 *       answer {"ret":true,"item":{chat},"comments":[comment...]}
 * A false "ret" carries "error".
 */
public class ChatProxy extends BaseProxy {
    private static final String TAG = "ChatProxy";
    public static final String CID = "cid";
    private static ChatProxy instance;

    /**
     * Made once, on first use. Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized ChatProxy getInstance() {
        if (instance == null) {
            instance = new ChatProxy();
        }
        return instance;
    }

    private ChatProxy() {
    }

    /**
     * Adds a chat with these fields to channel id, or, with a chatId, changes that chat. Either
     * id may be null (a change needs only the chat's id). The list is appended to.
     */
    public Call chatApi(Long id, Long chatId, List<NameValue> params, final ChatCallback chatCallback) {
        // The caller's list is appended to: action, id and cid are added even when their value is
        // null. A list is therefore not fit for a second call.
        if (params == null) {
            params = NameValue.list();
        }
        params.add(new NameValue("action", "addChat"));
        params.add(new NameValue("id", id));
        params.add(new NameValue(CID, chatId));
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        // Both paths answer on an OkHttp thread, never on the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Here comments is null, whereas parseChat always hands on a list, possibly empty.
                chatCallback.ret = 0;
                chatCallback.error = "network error";
                chatCallback.callback(null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                parseChat(response, chatCallback);
            }
        });
        return call;
    }

    /**
     * A new chat in channel id that points at item itemId (type says what kind of chat it is): a
     * share or a report of that item.
     */
    public Call newShareItem(Long id, Long itemId, String title, String message, int type, ChatCallback chatCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("message", message));
        params.add(new NameValue("type", type));
        params.add(new NameValue("referenceid", itemId));
        return chatApi(id, null, params, chatCallback);
    }

    public Call getChat(Long chatId, ChatCallback chatCallback) {
        return getChat(chatId, false, chatCallback);
    }

    /**
     * A fresh copy on the device is used unless forceFlush; otherwise the server is asked, and when
     * it can't be reached an old copy still serves.
     */
    public Call getChat(Long chatId, boolean forceFlush, final ChatCallback chatCallback) {
        // Only a cached Item of the chat type counts. A null chatId skips the cache and asks the
        // server.
        final Item item = chatId == null ? null
                : new Select().from(Item.class).where("id=? and type=?", chatId, Item.ITEM_TYPE_CHAT).executeSingle();
        // The copy is used while fresh, or when stale but the device is offline. It answers at
        // once on the calling thread, returns null instead of a Call, and gives null comments
        // since only the chat is kept.
        if (!forceFlush && item != null && (item.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(mContext))) {
            chatCallback.ret = 1;
            chatCallback.callback(gson.fromJson(item.content, Chat.class), null);
            return null;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getChat"));
        params.add(new NameValue(CID, chatId));
        Request request = getNormalRequest(0, forceFlush, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // The stale copy answers with ret 1, the same as a fresh one, so the caller cannot
                // tell them apart.
                if (item != null) {
                    chatCallback.ret = 1;
                    chatCallback.callback(gson.fromJson(item.content, Chat.class), null);
                } else {
                    chatCallback.ret = 0;
                    chatCallback.error = "network error";
                    chatCallback.callback(null, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                parseChat(response, chatCallback);
            }
        });
        return call;
    }

    /**
     * The chats of channel id, a page of them (before lastItemTime, page np).
     */
    public Call getList(Long id, Long lastItemTime, Integer np, boolean forceFlush, final ChatListCallback chatListCallback) {
        // Asks for pages of 20. The chats are copied into a new list before being handed on.
        return EventProxy.getInstance().command(id, ":", null, lastItemTime, np, 20, forceFlush, new CommandCallback() {
            @Override
            public void callback() {
                chatListCallback.ret = ret;
                chatListCallback.error = error;
                chatListCallback.result = result;
                chatListCallback.callback(new ArrayList<>(chats));
            }
        });
    }

    /**
     * The chat as kept on the device (read or written here, or a room message), or null.
     */
    public Chat getLocalChat(Long chatId) {
        // The cached chat Item is tried first, then a room message with the same id.
        Item item = new Select().from(Item.class).where("id=? and type=?", chatId, Item.ITEM_TYPE_CHAT).executeSingle();
        if (item != null) {
            return gson.fromJson(item.content, Chat.class);
        }
        ChatMessage message = new Select().from(ChatMessage.class).where("id=?", chatId).executeSingle();
        if (message != null) {
            return gson.fromJson(message.content, Chat.class);
        }
        return null;
    }

    /**
     * Forgets a chat that was deleted: its copies, their places in cached lists, and its room
     * message.
     */
    public void removeLocalChat(Long chatId) {
        // Relations are keyed by each copy's database id, not the chat id, so they are removed per
        // copy before the copy itself is deleted.
        List<Item> items = new Select().from(Item.class).where("id=? and type=?", chatId, Item.ITEM_TYPE_CHAT).execute();
        for (Item item : items) {
            new Delete().from(Relation.class).where("itemid=?", item.getDbId()).execute();
            item.delete();
        }
        new Delete().from(ChatMessage.class).where("id=?", chatId).execute();
    }

    /**
     * Reads {"ret":true,"item":{...},"comments":[...]}, keeps the chat on the device and hands it
     * on; a false ret hands on null with the server's error.
     */
    private void parseChat(Response response, ChatCallback chatCallback) throws IOException {
        ResponseBody body = response.body();
        // The whole answer is read here; the body is closed in finally whatever the parse does.
        String result = body.string();
        chatCallback.result = result;
        Chat chat = null;
        List<Comment> comments = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(result);
            // A missing ret counts as false.
            if (json.has("ret") && json.getBoolean("ret")) {
                // An answer with ret true but no item still gives ret 1, with a null chat.
                if (json.has("item") && !json.isNull("item")) {
                    JSONObject jsonItem = json.getJSONObject("item");
                    chat = gson.fromJson(jsonItem.toString(), Chat.class);
                    // If saving throws JSONException, ret becomes 0 with "data error", yet the
                    // chat already parsed is still handed on.
                    saveLocal(jsonItem);
                }
                if (json.has("comments")) {
                    JSONArray array = json.getJSONArray("comments");
                    for (int i = 0; i < array.length(); i++) {
                        comments.add(gson.fromJson(array.get(i).toString(), Comment.class));
                    }
                }
                chatCallback.ret = 1;
            } else {
                chatCallback.ret = 0;
                chatCallback.error = json.has("error") ? json.getString("error") : "data error";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            chatCallback.ret = 0;
            chatCallback.error = "data error";
        } finally {
            body.close();
        }
        // Reached once on every path that gets past reading the body, and comments is never null
        // here.
        chatCallback.callback(chat, comments);
    }

    private void saveLocal(JSONObject jsonItem) throws JSONException {
        // A chat without an ID is not kept, because the cache is looked up by id.
        if (!jsonItem.has("ID")) {
            return;
        }
        Item item = new Item();
        item.id = jsonItem.getLong("ID");
        item.content = jsonItem.toString();
        item.type = Item.ITEM_TYPE_CHAT;
        item.createTime = System.currentTimeMillis();
        // Kept for EXPIRE_TIME_DISCOVER milliseconds; until then getChat answers from it without
        // the network.
        item.expiredTime = item.createTime + Constant.EXPIRE_TIME_DISCOVER;
        DaoCore.saveItem(item);
    }
}
