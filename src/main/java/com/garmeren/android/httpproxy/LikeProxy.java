/*
 * Wraps server calls and local ActiveAndroid caches for likes and chats behind a lazily created
 * singleton that uses BaseProxy's client, gson and context. Requests are enqueued on OkHttp. Each
 * callback object gets its ret, error or result fields set before its callback method runs, which
 * for network replies happens on OkHttp's callback thread. Likes are kept as Item rows keyed by id
 * and the like type, with an expiry; reads prefer a fresh row and otherwise ask EventProxy. Room
 * history is stored as ChatMessage rows, unsent chats are rebuilt from Temp rows, and special
 * chats use a keyed Cache whose Relation items DaoCore saves and loads.
 */
package com.garmeren.android.httpproxy;

import com.activeandroid.query.Select;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeProxy extends BaseProxy {
    private static final String TAG = "LikeProxy";
    private static LikeProxy instance;
    public static final String ADDRESS = "address";
    public static final String AUDIOURL = "audiourl";
    public static final String CASHPOINTS = "cashpoints";
    public static final String EXTRAINFO = "extrainfo";
    public static final String POINTS = "points";
    public static final String REFERENCEID = "referenceid";
    public static final String SUBTYPE = "subtype";
    public static final String TAKENTIME = "takentime";
    public static final String TITLE = "title";
    public static final String TYPE = "type";

    /**
     * Synchronized so that concurrent first calls all receive the same lazily created instance.
     */
    public static synchronized LikeProxy getInstance() {
        if (instance == null) {
            instance = new LikeProxy();
        }
        return instance;
    }

    private LikeProxy() {
    }

    /**
     * Sends an addLike request for the event and like, appending action, id and lid to the
     * caller's list, so that list is changed by this call. On success the returned item is cached
     * as a like Item and passed to the callback as a Like with ret 1. A network failure, a false
     * ret or bad JSON gives ret 0 and null instead. The returned Call can be used to cancel the
     * request.
     */
    public Call likeApi(final Long eventId, Long likeId, final List<NameValue> list, final LikeCallback likeCallback) {
        list.add(new NameValue("action", "addLike"));
        list.add(new NameValue("id", eventId));
        list.add(new NameValue("lid", likeId));
        Request request = getNormalRequest(0, list);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                likeCallback.ret = 0;
                likeCallback.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // The raw text is stored in result before parsing, so callers can inspect it even
                // when parsing fails.
                String r = body.string();
                likeCallback.result = r;
                try {
                    JSONObject json = new JSONObject(r);
                    // getBoolean throws a JSONException when ret is missing or not a boolean,
                    // which leads to the ret 0 report below.
                    if (json.getBoolean("ret")) {
                        JSONObject item = json.getJSONObject("item");
                        // The lookup uses the server's "ID", the same id the row is given, so an
                        // existing row for this like is overwritten; otherwise a new row is saved.
                        Item i = new Select().from(Item.class).where("id=? and type=?", item.getLong("ID"), Item.ITEM_TYPE_LIKE).executeSingle();
                        if (i == null) {
                            i = new Item();
                        }
                        i.id = item.getLong("ID");
                        i.content = item.toString();
                        i.createTime = System.currentTimeMillis();
                        // Expiry is counted from now in milliseconds, so getLike treats this row
                        // as fresh for EXPIRE_TIME_DISCOVER after saving.
                        i.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                        i.type = Item.ITEM_TYPE_LIKE;
                        i.save();

                        Like like = gson.fromJson(item.toString(), Like.class);
                        likeCallback.ret = 1;
                        likeCallback.callback(like);
                        // Returning here skips the failure report below, while the finally block
                        // still closes the body.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    body.close();
                }

                // Reached when the server's ret is false or the JSON could not be parsed.
                likeCallback.ret = 0;
                likeCallback.callback(null);
            }
        });
        return call;
    }

    /**
     * Deleting the row makes the next getLike for this id go to the server; nothing happens when
     * no row exists.
     */
    public void removeCache(Long likeId) {
        Item i = new Select().from(Item.class).where("id=? and type=?", likeId, Item.ITEM_TYPE_LIKE).executeSingle();
        if (i != null) {
            i.delete();
        }
    }

    /**
     * These overloads fill in a fixed event id, the ":?" prefix and noCache false when they are
     * not given.
     */
    public Call getLike(Long id, LikeCallback likeCallback) {
        return getLike(1037556L, id, ":?", false, likeCallback);
    }

    public Call getLike(Long id, boolean noCache, LikeCallback likeCallback) {
        return getLike(1037556L, id, ":?", noCache, likeCallback);
    }

    public Call getLike(Long eventId, Long id, LikeCallback likeCallback) {
        return getLike(eventId, id, ":?", false, likeCallback);
    }

    public Call getLike(Long eventId, Long id, String prefix, LikeCallback likeCallback) {
        return getLike(eventId, id, prefix, false, likeCallback);
    }

    /**
     * Answers from the cached like row when one exists and either has not expired or the device
     * has no internet; the callback then runs at once on the calling thread with ret 1, and null
     * is returned. Otherwise, or when noCache is set, it sends the prefix followed by the id as a
     * command through EventProxy and reports the first like of the reply.
     */
    public Call getLike(Long eventId, final Long id, String prefix, boolean noCache, final LikeCallback likeCallback) {
        Item item = new Select().from(Item.class).where("id=? and type=?", id, Item.ITEM_TYPE_LIKE).executeSingle();
        // The cached like is used while it is fresh, or when offline
        if (noCache || item == null || (item.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(mContext))) {
            return EventProxy.getInstance().command(eventId, prefix + id, null,null, noCache, new CommandCallback() {
                @Override
                public void callback() {
                    // The command's error and result are copied first, so they reach the caller on
                    // both outcomes.
                    likeCallback.error = error;
                    likeCallback.result = result;
                    // Example: a reply with ret 1 but an empty likes list still yields ret 0 and
                    // null.
                    if (ret == 1 && likes.size() > 0) {
                        likeCallback.ret = 1;
                        likeCallback.callback(likes.get(0));
                    } else {
                        likeCallback.ret = 0;
                        likeCallback.callback(null);
                    }
                }
            });
        }
        // Reached only when the condition above was false, so item is non-null here.
        likeCallback.ret = 1;
        likeCallback.callback(gson.fromJson(item.content, Like.class));
        return null;
    }

    /**
     * Defaults the subtype to 7 and delegates to the overload below.
     */
    public Call getMembers(Long eventId, Long likeId, boolean refresh, CommentListCallback commentListCallback) {
        return getMembers(eventId, likeId, 7, refresh, commentListCallback);
    }

    /**
     * Members are fetched as a comment list from CommentProxy for the like id, with null passed
     * for the other list parameters.
     */
    public Call getMembers(Long eventId, Long likeId, Integer subType, boolean refresh, CommentListCallback commentListCallback) {
        return CommentProxy.getInstance().getList(eventId, likeId, subType, null, refresh, null, null, commentListCallback);
    }

    /**
     * Reads only the local row and ignores its expiry; returns null when no row exists.
     */
    public Like getLikeInCache(Long likeId) {
        Item item = new Select().from(Item.class).where("id=? and type=?", likeId, Item.ITEM_TYPE_LIKE).executeSingle();
        if (item != null) {
            return gson.fromJson(item.content, Like.class);
        }
        return null;
    }

    /**
     * Clears VoteNumber in the cached copy only and writes it back; no server call is made, and a
     * missing row is ignored.
     */
    public void resetLikeUnread(Long likeId) {
        Item item = new Select().from(Item.class).where("id=? and type=?", likeId, Item.ITEM_TYPE_LIKE).executeSingle();
        if (item != null) {
            Like like = gson.fromJson(item.content, Like.class);
            like.VoteNumber = 0;
            item.content = gson.toJson(like);
            item.save();
        }
    }

    public ChatMessage getLocalChatMessage(Long messageId) {
        return new Select().from(ChatMessage.class).where("id=?", messageId).executeSingle();
    }

    /**
     * Parses each stored message of the room, oldest first by time, and returns an empty list when
     * the room has none.
     */
    public List<Chat> getLocalChatsInRoom(Long roomId) {
        List<Chat> chats = new ArrayList<>();
        List<ChatMessage> chatMessages = new Select().from(ChatMessage.class).where("roomid=?", roomId).orderBy("time asc").execute();
        if (chatMessages != null && chatMessages.size() > 0) {
            for (ChatMessage chatMessage : chatMessages) {
                chats.add(gson.fromJson(chatMessage.content, Chat.class));
            }
        }
        return chats;
    }

    /**
     * Rebuilds chats from the Temp rows for this event and room, using the host user, and marks
     * each one with STATE_FAILURE.
     */
    public List<Chat> getTempChatsInRoom(Long eventId, Long roomId) {
        List<Temp> temps = new Select().from(Temp.class).where("eventid=? and roomid=?", eventId, roomId).execute();
        List<Chat> chats = new ArrayList<>();
        if (temps != null && temps.size() > 0) {
            User user = UserProxy.getInstance().getHostUser();
            for (Temp temp : temps) {
                Chat chat = temp.parseChat(user);
                chat.state = Entry.STATE_FAILURE;
                chats.add(chat);
            }
        }
        return chats;
    }

    /**
     * Default history request, sent with type 1.
     */
    public Call getChatsFromServer(Long eventId, Long roomId, Long timeId, ChatListCallback chatListCallback) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("type", 1));
        return getChatsFromServer(eventId, roomId, timeId, list, chatListCallback);
    }

    /**
     * This variant and the next set the type plus a photo id or a subtype, then delegate to the
     * general request.
     */
    public Call getChatsFromServerByPhotoId(Long eventId, Long roomId, int subType, Long timeId, int photoId, ChatListCallback chatListCallback) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("type", subType));
        list.add(new NameValue("photoid", photoId));
        return getChatsFromServer(eventId, roomId, timeId, list, chatListCallback);
    }

    public Call getChatsFromServerBySubtype(Long eventId, Long roomId, int type, Long timeId, int subType, ChatListCallback chatListCallback) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("type", type));
        list.add(new NameValue("subtype", subType));
        return getChatsFromServer(eventId, roomId, timeId, list, chatListCallback);
    }

    /**
     * Fetches up to 20 chats of the room, paging by lastitemtime timeId, and appends its own
     * parameters to the given list. New chats are saved as ChatMessage rows and returned in server
     * order. The callback always receives a non-null list: on network failure, a server error or
     * bad JSON it gets ret 0 and an error text.
     */
    public Call getChatsFromServer(Long eventId, final Long roomId, Long timeId, List<NameValue> list, final ChatListCallback chatListCallback) {
        list.add(new NameValue("action", "iCMD"));
        list.add(new NameValue("id", eventId));
        // The room goes inside the message text; for example, room 42 gives ":?42?".
        list.add(new NameValue("message", ":?" + roomId + "?"));
        list.add(new NameValue("maxcount", 20));
        list.add(new NameValue("lastitemtime", timeId));

        Request request = getNormalRequest(0, list);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                chatListCallback.ret = 0;
                chatListCallback.error = "network error";
                chatListCallback.callback(new ArrayList<Chat>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String r = body.string();
                chatListCallback.result = r;
                List<Chat> chats = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(r);
                    if (json.getBoolean("ret")) {
                        // A successful reply without auto or chat still ends with ret 1 and an
                        // empty list.
                        if (json.has("auto")) {
                            json = json.getJSONObject("auto");
                            if (json.has("chat")) {
                                JSONArray array = json.getJSONArray("chat");
                                // Only ids are selected, giving the set used below to find where
                                // already-stored history begins.
                                List<ChatMessage> messages = new Select("id").from(ChatMessage.class).where("roomid=?", roomId).orderBy("time asc").execute();
                                Set<Long> ids = new HashSet<>();
                                for (ChatMessage message : messages) {
                                    ids.add(message.id);
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    Chat chat = gson.fromJson(item.toString(), Chat.class);
                                    // Stop at the first chat that is already stored locally
                                    if (ids.contains(chat.getId())) {
                                        break;
                                    }

                                    ChatMessage message = new ChatMessage();
                                    // Time comes from ModifyTime, which is the column
                                    // getLocalChatsInRoom sorts on.
                                    message.id = chat.ID;
                                    message.roomId = roomId;
                                    message.content = item.toString();
                                    message.time = chat.ModifyTime;
                                    message.save();

                                    chats.add(chat);
                                }
                            }
                        }
                        chatListCallback.ret = 1;
                    } else {
                        chatListCallback.ret = 0;
                        // The server's error text is passed through, and the list stays empty.
                        chatListCallback.error = json.getString("error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    chatListCallback.ret = 0;
                    chatListCallback.error = "data error";
                } finally {
                    body.close();
                }

                chatListCallback.callback(chats);
            }
        });

        return call;
    }

    /**
     * Loads chats of a type and subtype for a room through a Cache row keyed by the request
     * parameters. An unexpired cache, or any cache while offline, is read directly and null is
     * returned. Otherwise a request is sent. On network failure an existing cache is still served
     * with ret 1; with no cache the two-argument callback gets ret 0 and nulls.
     */
    public Call getSpecialChats(Long roomId, int type, int subtype, final ChatCallback chatCallback) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("action", "addChat"));
        list.add(new NameValue("type", type));
        list.add(new NameValue("subtype", subtype));
        list.add(new NameValue("room", roomId));
        final String key = getCacheKey(list);
        final Cache oldCache = new Select().from(Cache.class).where("key=?", key).executeSingle();

        // Example: a cache that expired while the device is offline is still read; with no cache
        // row, the request is always sent.
        boolean readCache = oldCache != null && (oldCache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(mContext));
        if (!readCache) {
            Request request = getNormalRequest(0, list);

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (oldCache != null) {
                        chatCallback.ret = 1;
                        loadCache(oldCache, chatCallback);
                    } else {
                        chatCallback.ret = 0;
                        chatCallback.error = "network error";
                        chatCallback.callback(null, null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    String r = body.string();
                    chatCallback.result = r;
                    List<Chat> chats = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(r);
                        List<Relation> relations = new ArrayList<>();
                        // Without exptime in the reply, the default discover expiry applies.
                        Long expTime = Constant.EXPIRE_TIME_DISCOVER;
                        if (json.has("exptime")) {
                            // The server sends the expiry in seconds
                            expTime = json.getLong("exptime") * 1000;
                        }
                        if (json.has("items")) {
                            JSONArray array = json.getJSONArray("items");
                            for (int i = 0; i < array.length(); i++) {
                                String item = array.get(i).toString();
                                // Each raw item is used twice: as a Relation for the cache and
                                // parsed as a Chat for the callback.
                                relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, item, expTime));
                                chats.add(gson.fromJson(item, Chat.class));
                            }
                        }
                        chatCallback.ret = 1;
                        // Reached only when every item parsed; a JSONException skips this call, so
                        // the old cache row is not passed to saveCacheItem.
                        DaoCore.saveCacheItem(key, oldCache, relations, expTime);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        chatCallback.ret = 0;
                        chatCallback.error = "data error";
                    } finally {
                        body.close();
                    }

                    // On bad JSON the callback gets ret 0 and whatever chats were parsed before
                    // the error.
                    chatCallback.callback(chats);
                }
            });
            return call;
        } else {
            chatCallback.ret = 1;
            loadCache(oldCache, chatCallback);
        }
        return null;
    }

    /**
     * Reads the items linked to the cache row and keeps only those of type 2, parsed as chats; the
     * caller sets ret beforehand.
     */
    public void loadCache(Cache oldCache, ChatCallback chatCallback) {
        List<Item> items = DaoCore.getCacheItem(oldCache, null);
        List<Chat> chats = new ArrayList<>();
        for (Item item : items) {
            if (item.type == 2) {
                chats.add(gson.fromJson(item.content, Chat.class));
            }
        }

        chatCallback.callback(chats);
    }
}
