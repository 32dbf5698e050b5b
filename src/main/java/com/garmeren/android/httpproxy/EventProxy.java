/*
 * Singleton network layer over OkHttp and a local ActiveAndroid cache, serving events, discover
 * lists, app channels, config and "iCMD" command results. Each public request builds a NameValue
 * list, turns it into a Request with the inherited getNormalRequest or getUrlRequest, enqueues it,
 * and reports back by setting ret, error and result on the callback before calling its callback
 * method. List reads first look up a Cache row keyed by getCacheKey(params) and return its Items
 * while it is unexpired, fall back to it when the request fails, and rewrite it through
 * DaoCore.saveCacheItem after a successful response. When the answer is served locally the method
 * returns null instead of a Call, and the callback has already run on the caller's thread; network
 * answers arrive later on an OkHttp thread.
 */
package com.garmeren.android.httpproxy;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.HomeCallback;
import com.garmeren.android.httpproxy.callback.KeyCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Fortune;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.RadioStationBean;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.FortuneJsonUtil;
import com.garmeren.android.utils.Geohash;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * client, gson, mContext, getNormalRequest and getCacheKey are used here without being declared,
 * so they come from BaseProxy; every method shares the one client and gson of the singleton.
 */
public class EventProxy extends BaseProxy {

    public static final String RANK = "rank";//排名
    public static final String ACTIONURL = "actionurl";
    public static final String CASHPOINTS = "cashpoints";
    public static final String WEEKENDFLAG = "weekendflag";//周末
    public static final String POSTPHOTOFLAG = "postphotoflag";

    public static final String TITLE = "title";
    public static final String COVERURL = "coverurl";
    public static final String DESCRIPTION = "description";
    public static final String FROMID = "fromid";
    public static final String ORIGINALID = "originalid";
    public static final String GEOCODE = "geocode";
    public static final String REFERENCEID = "referenceid";
    public static final String POINTS = "points";
    public static final String STARTUP = "startup";
    public static final String PHONE = "phone";
    public static final String ADDRESS = "address";
    public static final String HOSTPHOTOURL = "hostphotourl";
    public static final String TOTALPHOTO = "totalphoto";
    public static final String INFO = "info";


    public static final String TRANSFERINFO = "transferinfo";
    /**
     * A command message equal to this value is answered from the bundled fortune JSON assets
     * instead of the server.
     */
    public static final String LOCALFORTUNE = "localFortune";

    /**
     * With this message command lists bundled radio stations, keeping only those whose geohash
     * shares the device's first four characters; LOCALJSON_TYPE_MATH lists all of them unfiltered.
     */
    public static final String LOCALJSON_TYPE = "localERA";
    public static final String LOCALJSON_TYPE_MATH = "localERA_MATH";
    public static final String LOCALJSON_Account_TYPE = "localUser";
    public static final String LOCALJSON_STORY_TYPE = "localStory";
    public static final String LOCALJSON_PHOTO_TYPE = "localPhoto";
    public static final String LOCALJSON_Video_TYPE = "localVideo";

    private static final String TAG = "EventProxy";
    private static EventProxy instance;

    /**
     * Lazily creates the single instance; synchronized so two threads calling at once cannot build
     * two proxies with separate state.
     */
    public static synchronized EventProxy getInstance() {
        if (instance == null) {
            instance = new EventProxy();
        }
        return instance;
    }

    private EventProxy() {
        super();
    }

    /**
     * Fetches one event from a ready-made URL; eventId is passed as null, so executeEventApi never
     * looks up an existing cached Item and always builds a new row.
     */
    public Call eventApi(String url, final EventCallback eventCallback) {
        Request request = getUrlRequest(url);
        Call call = client.newCall(request);
        executeEventApi(null, call, request, eventCallback);
        return call;
    }

    /**
     * Shared by both eventApi overloads: on a true "ret" it stores the "event" JSON as an Item of
     * type event with the discover expiry and delivers the Gson-parsed Event with ret 1; a network
     * failure, a false ret or any JSON error delivers null with ret 0.
     */
    private void executeEventApi(final Long eventId, Call call, Request request, final EventCallback eventCallback) {
        // The call argument is overwritten, so the Call that gets enqueued is always a new one
        // built from request.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                eventCallback.ret = 0;
                eventCallback.callback((Event) null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                eventCallback.result = result;
                try {
                    // getBoolean throws JSONException when "ret" is missing or not boolean, which
                    // lands in the catch below and reports ret 0.
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("ret")) {
                        JSONObject jsonEvent = json.getJSONObject("event");
                        Item item = null;
                        // Reusing the cached row for eventId makes save() update it in place
                        // instead of inserting a second row for the same event.
                        if (eventId != null) {
                            item = new Select().from(Item.class).where("id=? and type=?", eventId, Item.ITEM_TYPE_EVENT).executeSingle();
                        }
                        if (item == null) {
                            item = new Item();
                        }
                        // The stored id is taken from the server's "ID" field, not from eventId,
                        // so a call with a null eventId still yields a row keyed by the id the
                        // server returned.
                        item.id = jsonEvent.getLong("ID");
                        item.content = jsonEvent.toString();
                        item.createTime = System.currentTimeMillis();
                        item.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                        item.type = Item.ITEM_TYPE_EVENT;
                        item.save();

                        // The Item is saved before the callback runs, so a caller reading the
                        // cache inside its callback already sees the new content.
                        Event event = gson.fromJson(jsonEvent.toString(), Event.class);
                        eventCallback.ret = 1;
                        eventCallback.callback(event);
                    } else {
                        eventCallback.ret = 0;
                        eventCallback.callback((Event) null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    eventCallback.ret = 0;
                    eventCallback.callback((Event) null);
                } finally {
                    body.close();
                }
            }
        });
    }

    /**
     * Returns the events for a destination and discover flag. A Cache row for the same parameters
     * is used without a request when it is unexpired, or when the device has no internet even if
     * expired, unless forceFlush is set. In that case the callback runs synchronously and null is
     * returned. The one exception is a cache holding exactly one event owned by the current
     * account: it is not delivered and the server is asked again.
     */
    public Call getList(final String destination, int discoverFlag, boolean forceFlush, final EventCallback eventCallback) {
        final Call call;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getDiscoverList"));
        params.add(new NameValue("discoverflag", discoverFlag));
        // Flag 4 sends the extra subkey 2; getEvent looks up single events through this method
        // with flag 3.
        if (discoverFlag == 4) {
            params.add(new NameValue("subkey", 2));
        }
        params.add(new NameValue("keywords", destination));

        // The key is computed from the full parameter list, so the lookup here and the save in
        // onResponse use the same string.
        final String url = getCacheKey(params);

        final Cache oldcache = new Select().from(Cache.class).where("key=?", url).executeSingle();
        boolean isGetCache = false;
        if (oldcache != null) {
            // Being offline makes an expired cache acceptable, so stale data is preferred over an
            // error.
            if (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(mContext)) {
                if (!forceFlush) {
                    eventCallback.ret = 1;
                    List<Item> items = DaoCore.getCacheItem(oldcache, null);
                    List<Event> eventlist = new ArrayList<>();
                    for (Item item : items) {
                        Event event = gson.fromJson(item.content, Event.class);
                        eventlist.add(event);
                    }
                    // Example: one cached event with AccountID 42 while ACCOUNT_ID is 42 skips
                    // this return and sets isGetCache; with ACCOUNT_ID null, or two or more cached
                    // events, the cached list is delivered and the method ends.
                    if (eventlist == null || eventlist.size() != 1 || AppConfiguration.get().ACCOUNT_ID == null
                            || eventlist.get(0).AccountID.intValue() != AppConfiguration.get().ACCOUNT_ID.intValue()) {
                        eventCallback.callback(eventlist);
                        return null;
                    }
                    // a cached single event of the current account is reloaded from the server
                    isGetCache = true;
                }
            }

        }

        // The variant of getNormalRequest taking true is used when listing the signed-in account's
        // own discover entries (flag 4 with its own id as keywords) or when refreshing the
        // account's own cached event.
        if ((discoverFlag == 4 && AppConfiguration.get().ACCOUNT_ID != null && AppConfiguration.get().ACCOUNT_ID.toString().equals(destination)) || isGetCache) {
            Request request = getNormalRequest(0, true, params);
            call = client.newCall(request);
        } else {
            Request request = getNormalRequest(0, params);
            call = client.newCall(request);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any existing cache, expired or not, is delivered with ret 1 when the request
                // fails, so the caller cannot tell stale data from fresh; only with no cache at
                // all does it get "network error" and a null list.
                e.printStackTrace();
                if (oldcache != null) {
                    eventCallback.ret = 1;
                    List<Item> items = DaoCore.getCacheItem(oldcache, null);
                    List<Event> eventlist = new ArrayList<>();
                    for (Item item : items) {
                        Event event = gson.fromJson(item.content, Event.class);
                        eventlist.add(event);
                    }
                    eventCallback.callback(eventlist);
                } else {
                    eventCallback.ret = 0;
                    eventCallback.error = "network error";
                    eventCallback.callback((List<Event>) null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                eventCallback.result = result;
                // Created outside the try so the list can be delivered from the single callback
                // call below whatever happens during parsing.
                List<Event> events = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(result);
                    List<Relation> relations = new ArrayList<>();
                    // No "ret" check is made here; a response without "location" gives an empty
                    // list with ret 1, and saveCacheItem is still called with no relations.
                    if (json.has("location")) {
                        JSONArray jsonEvents = json.getJSONArray("location");
                        for (int i = 0; i < jsonEvents.length(); i++) {
                            String jsonEvent = jsonEvents.get(i).toString();
                            // parseRelation builds the Relation and its Item from the raw JSON
                            // with the discover expiry; all of them are stored together after the
                            // loop.
                            Relation rel = DaoCore.parseRelation(Item.ITEM_TYPE_EVENT, jsonEvent, Constant.EXPIRE_TIME_DISCOVER);
                            relations.add(rel);
                            Event event = gson.fromJson(jsonEvent, Event.class);
                            events.add(event);
                        }
                    }
                    eventCallback.ret = 1;

                    DaoCore.saveCacheItem(url, oldcache, relations, Constant.EXPIRE_TIME_DISCOVER);
                } catch (JSONException e) {
                    e.printStackTrace();
                    eventCallback.ret = 0;
                    eventCallback.error = "data error";
                } finally {
                    body.close();
                }
                // Runs exactly once per response; after a JSON error ret is 0 but events still
                // holds any entries parsed before the failure.
                eventCallback.callback(events);
            }
        });
        return call;
    }

    /**
     * Loads the app's channel events into keyCallback.eventMap keyed by Event.ID, cached under the
     * fixed key "getappchannels" for one day. An unexpired cache answers synchronously and returns
     * null. Entries are added with put and the map is never cleared here, so reusing a callback
     * accumulates channels.
     */
    public Call getAppChannels(final KeyCallback keyCallback) {
        Cache cache = new Select().from(Cache.class).where("key=?", "getappchannels").executeSingle();
        // This local Gson shadows the inherited gson for the rest of the method, including the
        // anonymous Callback below.
        final Gson gson = new Gson();
        if (cache != null && cache.expiredTime > System.currentTimeMillis()) {
            List<Item> items = DaoCore.getCacheItem(cache, null);
            for (Item item : items) {
                Event event = gson.fromJson(item.content, Event.class);
                keyCallback.eventMap.put(event.ID, event);
            }
            keyCallback.ret = 1;
            keyCallback.callback();
            return null;
        } else {
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("action", "getappchannels"));
            params.add(new NameValue("appname", AppConfiguration.get().APP));
            Request request = getNormalRequest(0, params);
            final Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    // Same fallback as getList: an expired cache is still delivered with ret 1
                    // when the request fails.
                    if (cache != null) {
                        List<Item> items = DaoCore.getCacheItem(cache, null);
                        for (Item item : items) {
                            Event event = gson.fromJson(item.content, Event.class);
                            keyCallback.eventMap.put(event.ID, event);
                        }
                        keyCallback.ret = 1;
                        keyCallback.callback();
                    } else {
                        keyCallback.ret = 0;
                        keyCallback.error = "network error";
                        keyCallback.callback();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    String result = body.string();
                    keyCallback.result = result;
                    try {
                        JSONObject json = new JSONObject(result);
                        // "channels" is an object whose keys are ignored; each value is an event
                        // JSON string that is added both to the map and to the relations cached
                        // below.
                        if (json.has("ret") && json.getBoolean("ret")) {
                            keyCallback.ret = 1;
                            JSONObject jsonEvents = json.getJSONObject("channels");
                            Iterator<String> it = jsonEvents.keys();

                            List<Relation> relations = new ArrayList<>();
                            while (it.hasNext()) {
                                String eventic = it.next();// 获得key
                                String jsonEvent = jsonEvents.getString(eventic);

                                Event event = gson.fromJson(jsonEvent, Event.class);
                                keyCallback.eventMap.put(event.ID, event);
                                Relation rel = DaoCore.parseRelation(Item.ITEM_TYPE_EVENT, jsonEvent, Constant.TIME_ONE_DAY);
                                relations.add(rel);
                            }
                            // The cache is only rewritten when the server reports success; on a
                            // false ret the old Cache row stays as it was.
                            DaoCore.saveCacheItem("getappchannels", cache, relations, Constant.TIME_ONE_DAY);
                        } else {
                            keyCallback.ret = 0;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        keyCallback.ret = 0;
                        keyCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    keyCallback.callback();
                }
            });
            return call;
        }
    }

    /**
     * Fetches home configuration with no caching. On success each of the six optional event
     * objects present in the response is parsed into the matching HomeCallback field; an absent
     * key leaves that field untouched, and ret is still 1 even if none are present.
     */
    public Call getConfig(final HomeCallback homeCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getConfig"));
        String app = AppConfiguration.get().APP;
        params.add(new NameValue("appname", app));
        params.add(new NameValue("keywords", 0));
        Request request = getNormalRequest(0, params);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                homeCallback.ret = 0;
                homeCallback.error = "network error";
                homeCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                homeCallback.result = result;
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("ret") && json.getBoolean("ret")) {
                        homeCallback.ret = 1;
                        // getJSONObject throws if the key holds a non-object value, which turns
                        // the whole response into a "data error".
                        if (json.has("homeevent")) {
                            JSONObject field = json.getJSONObject("homeevent");
                            homeCallback.homeEvent = gson.fromJson(field.toString(), Event.class);
                        }
                        if (json.has("discoverevent")) {
                            JSONObject field = json.getJSONObject("discoverevent");
                            homeCallback.discoverEvent = gson.fromJson(field.toString(), Event.class);
                        }
                        if (json.has("activityevent")) {
                            JSONObject field = json.getJSONObject("activityevent");
                            homeCallback.activityEvent = gson.fromJson(field.toString(), Event.class);
                        }
                        if (json.has("actionevent")) {
                            JSONObject field = json.getJSONObject("actionevent");
                            homeCallback.actionEvent = gson.fromJson(field.toString(), Event.class);
                        }
                        if (json.has("moreevent")) {
                            JSONObject field = json.getJSONObject("moreevent");
                            homeCallback.moreEvent = gson.fromJson(field.toString(), Event.class);
                        }
                        if (json.has("postevent")) {
                            JSONObject field = json.getJSONObject("postevent");
                            homeCallback.postEvent = gson.fromJson(field.toString(), Event.class);
                        }
                    } else {
                        homeCallback.ret = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    homeCallback.ret = 0;
                    homeCallback.error = "data error";
                } finally {
                    body.close();
                }
                homeCallback.callback();
            }
        });
        return call;
    }

    /**
     * Sends an addEvent request with the caller's params; the caller's list is modified because
     * action and id are appended to it. The result is cached and delivered by executeEventApi, and
     * null is returned, so the request cannot be cancelled through this method.
     */
    public Call eventApi(Long eventId, List<NameValue> params, final EventCallback eventCallback) {
        params.add(new NameValue("action", "addEvent"));
        params.add(new NameValue("id", eventId));
        final Request request = getNormalRequest(0, params);
        executeEventApi(eventId, null, request, eventCallback);
        return null;
    }

    /**
     * Deletes an event on the server and, only when the server returns a true "ret", removes the
     * cached event Item and the first Relation found for it, so cached discover lists stop
     * including it.
     */
    public Call deleteEvent(final Long eventId, final BaseCallback delCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "DeleteEvent"));
        params.add(new NameValue("id", eventId));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delCallback.ret = 0;
                delCallback.error = "network error";
                delCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing or non-boolean "ret" throws here and is reported as "data error"
                    // like a false value.
                    if (json.getBoolean("ret")) {
                        Item item = new Select().from(Item.class).where("id=? and type=?", eventId, Item.ITEM_TYPE_EVENT).executeSingle();
                        if (item != null) {
                            Relation relation = new Select().from(Relation.class).where("itemid=?", item.getDbId()).executeSingle();
                            if (relation != null) {
                                relation.delete();
                            }
                            item.delete();
                        }
                        delCallback.ret = 1;
                    } else {
                        delCallback.ret = 0;
                        delCallback.error = "data error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    delCallback.ret = 0;
                    delCallback.error = "data error";
                } finally {
                    body.close();
                }
                delCallback.callback();
            }
        });
        return call;
    }


    /**
     * Same as getEvent with forceFlush false, so an unexpired cached event is returned without a
     * request.
     */
    public Call getEvent(Long eventId, final EventCallback eventCallback) {
        return getEvent(eventId, false, eventCallback);
    }

    /**
     * Looks up an unexpired cached event Item; the expiry check is part of the query, so an
     * expired row counts as absent. Otherwise it asks getList with flag 3 and the id as keywords,
     * and the wrapper copies ret, error and result and hands on the first list element or null. A
     * null eventId skips the lookup and sends empty keywords; forceFlush true skips both this
     * lookup and getList's cache.
     */
    public Call getEvent(Long eventId, boolean forceFlush, final EventCallback eventCallback) {
        Item item = null;
        if (eventId != null) {
            item = new Select().from(Item.class).where("id=? and type=? and expiredtime>?", eventId, Item.ITEM_TYPE_EVENT, System.currentTimeMillis()).executeSingle();
        }
        if (!forceFlush && item != null) {
            Gson gson = new Gson();
            Event event = gson.fromJson(item.content, Event.class);
            eventCallback.ret = 1;
            eventCallback.callback(event);
            return null;
        } else {
            // getList may return null here when it answered from its cache, in which case the
            // wrapped callback has already run.
            return getList(eventId != null ? eventId.toString() : "", 3, forceFlush, new EventCallback() {
                @Override
                public void callback(List list) {
                    if (eventCallback != null) {
                        eventCallback.ret = ret;
                        eventCallback.error = error;
                        eventCallback.result = result;
                        if (list != null && list.size() > 0) {
                            eventCallback.callback((Event) list.get(0));
                        } else {
                            eventCallback.callback((Event) null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Drops the cached result of one command page: it rebuilds the same parameters in the same
     * order to get the same key, deletes every Relation tied to that Cache row, then the row
     * itself, so the next matching command goes to the server. The Item rows themselves are not
     * deleted here.
     */
    public void clearCommand(Long id, String quest, String location, Long lastItemTime) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("message", quest));
        params.add(new NameValue("geocode", location));
        params.add(new NameValue("maxcount", 20));
        params.add(new NameValue("lastitemtime", lastItemTime));
        String url = getCacheKey(params);
        Cache cache = new Select().from(Cache.class).where("key=?", url).executeSingle();
        // Throws if no cache exists for these parameters. The key must match the one
        // command(id, message, geocode, lastItemTime, callback) builds: maxcount 20, no np.
        new Delete().from(Relation.class).where("cacheid=?", cache.getDbId()).execute();
        // Deleted after its relations so none are left pointing at a removed cache id.
        cache.delete();
    }

    /**
     * Sends a command with no lastItemTime and without forcing a refresh.
     */
    public Call nagCommand(Long id, String message, String geoHashBase32, Integer np, final CommandCallback cmdCallback) {
        return command(id, message, geoHashBase32, null, null, np,false, cmdCallback);
    }

    /**
     * Uses maxcount 20 and np null, the same parameter values clearCommand rebuilds, so the two
     * resolve to the same cache key.
     */
    public Call command(Long id, String message, String geoHashBase32, Long lastItemTime, final CommandCallback cmdCallback) {
        return command(id, message, geoHashBase32, lastItemTime, null, 20,false, cmdCallback);
    }

    public Call command(Long id, String message, String geoHashBase32, Long lastItemTime, Integer np, final CommandCallback cmdCallback) {
        return command(id, message, geoHashBase32, lastItemTime, np, 20,false, cmdCallback);
    }

    public Call command(Long id, String message, String geoHashBase32, Long lastItemTime, Integer np, List<NameValue> params, final CommandCallback cmdCallback) {
        return command(id, message, geoHashBase32, lastItemTime, np, 20, false,params, cmdCallback);
    }

    public Call command(Long id, String message, String geoHashBase32, Long lastItemTime, boolean forceFlush, final CommandCallback cmdCallback) {
        return command(id, message, geoHashBase32, lastItemTime, null, 20, forceFlush,null,cmdCallback);
    }

    public Call command(Long id, String message, String geoHashBase32, Long lastItemTime, Integer np, Integer maxCount, boolean forceFlush, final CommandCallback cmdCallback) {
        return command(id, message, geoHashBase32, lastItemTime, np, maxCount, forceFlush, null, cmdCallback);
    }

    /**
     * Runs an "iCMD" command. Some messages are answered from assets (fortunes, radio stations),
     * then from an unexpired cache, and otherwise from the server, whose "auto" object is split by
     * category into typed entries. Results go into cmdCallback.getList(type), and entries from
     * blocked accounts are left out. A caller-supplied params list is appended to and becomes part
     * of the cache key.
     */
    public Call command(Long id, String message, String geoHashBase32, Long lastItemTime, Integer np, Integer maxCount, boolean forceFlush, List<NameValue> params, final CommandCallback cmdCallback) {
        if (params == null) {
            params = NameValue.list();
        }
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id", id));
        // The message "::" is sent as ":", while the cache key and the pattern check below still
        // use "::".
        if ("::".equals(message)) {
            params.add(new NameValue("message", ":"));
        } else {
            params.add(new NameValue("message", message));
        }
        // Messages starting ":&" always carry a location: the geohash when given, otherwise the
        // raw "lat,lng" from AppConfiguration; other messages send the geohash as is, even if
        // empty or null.
        if (!TextUtils.isEmpty(message) && message.startsWith(":&")) {
            if (!TextUtils.isEmpty(geoHashBase32))
                params.add(new NameValue("geocode", geoHashBase32));
            else
                params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        } else {
            params.add(new NameValue("geocode", geoHashBase32));
        }
        params.add(new NameValue("maxcount", maxCount));
        params.add(new NameValue("np", np));
        String url;
        // A negative lastItemTime is left out of the cache key but still sent to the server, and
        // it forces a refresh. Example: -1 produces the same key as the same call with no
        // lastitemtime parameter, and the cache is never read in that case.
        if (lastItemTime != null && lastItemTime < 0) {
            url = getCacheKey(params);
            forceFlush = true;
            params.add(new NameValue("lastitemtime", lastItemTime));
        } else {
            params.add(new NameValue("lastitemtime", lastItemTime));
            url = getCacheKey(params);
        }

        // Looked up before any branch so both the cache path and the network failure fallback can
        // use it.
        final Cache oldcache = new Select().from(Cache.class).where("key=?", url).executeSingle();
        final Call call;
        boolean isFortune = LOCALFORTUNE.equals(message);

        // Fortunes are served only when the Chinese asset loads and is non-empty; the file is then
        // chosen by the device language, "zh" or anything else for English. Each Fortune is mapped
        // into a Chat in list 2: career into Message, general into FileUrl, love into PageUrl and
        // wellness into AudioUrl. No request is made and null is returned.
        if (isFortune && !TextUtils.isEmpty(loadAssetJson(mContext, "fortune_chinese_data"))) {
            String assetFile = "zh".equals(mContext.getResources().getConfiguration().locale.getLanguage())
                    ? "fortune_chinese_data" : "fortune_english_data";
            FortuneJsonUtil jsonUtil = new FortuneJsonUtil();
            List<Fortune> fortuneList = jsonUtil.getFortuneList(loadAssetJson(mContext, assetFile), geoHashBase32);
            for (int i = 0; i < fortuneList.size(); i++) {
                Fortune fortune = fortuneList.get(i);
                Chat chat = new Chat();
                chat.Title = fortune.title;
                chat.Message = fortune.career;
                chat.FileUrl = fortune.general;
                chat.PageUrl = fortune.love;
                chat.AudioUrl = fortune.wellness;
                cmdCallback.getList(2).add(chat);
            }
            cmdCallback.ret = 1;
            cmdCallback.callback();
            call = null;
        } else {
            String str = LOCALJSON_TYPE;
            // Both radio messages need the "radiostation" asset to load. Each station becomes a
            // type 44 Chat placed at the point decoded from its geohash and is stored as a chat
            // Item whether or not it passes the filter below. The callback then runs
            // synchronously.
            if (loadAssetJson(mContext, "radiostation") != null && message != null && (str.equals(message) || LOCALJSON_TYPE_MATH.equals(message))) {
                Type type = new TypeToken<List<RadioStationBean>>() {
                }.getType();
                List<RadioStationBean> fromJson = new Gson().fromJson(loadAssetJson(mContext, "radiostation"), type);
                for (int i = 0; i < fromJson.size(); i++) {
                    RadioStationBean bean = fromJson.get(i);
                    Chat chat = new Chat();
                    // Built from the device position, so the prefix it yields is the same for
                    // every station in the loop.
                    Geohash geohash = new Geohash(AppConfiguration.get().lat, AppConfiguration.get().lng);
                    chat.Type = 44;
                    chat.ID = bean.getId();
                    chat.FileUrl = "http://station-images.example/" + bean.getId() + ".jpg";
                    chat.Title = bean.getNa();
                    chat.Lat = geohash.getLocation(bean.getLo()).getLat();
                    chat.Log = geohash.getLocation(bean.getLo()).getLng();
                    chat.Message = bean.getLa() + " " + bean.getGE(bean.getGe());
                    chat.Address = bean.getBa() + " " + bean.getDi() + " " + bean.getCi();
                    chat.FollowingID = id;
                    // Kept as a chat item, where ItemActivity looks up a tapped station.
                    DaoCore.saveItem(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, gson.toJson(chat), Constant.EXPIRE_TIME_DISCOVER).item);
                    // Example of the filter: a device geohash "u4pr..." keeps a station whose
                    // geohash begins "u4pr" and drops one beginning "u4pq"; both strings must have
                    // at least four characters or substring throws.
                    String code = geohash.getGeoHashBase32();
                    if (LOCALJSON_TYPE.equals(message)) {
                        String substring = code.substring(0, 4);
                        String geoString = bean.getLo().substring(0, 4);
                        if (substring.equals(geoString)) {
                            cmdCallback.getList(2).add(chat);
                        }
                    } else {
                        cmdCallback.getList(2).add(chat);
                    }
                }


                cmdCallback.ret = 1;
                cmdCallback.callback();
                call = null;
            } else if (!forceFlush && oldcache != null && oldcache.expiredTime > System.currentTimeMillis()) {
                List<Item> items = DaoCore.getCacheItem(oldcache, null);
                for (Item item : items) {
                    Entry entry = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type]);

                    // The block check uses the absolute account id, so an entry with a negative id
                    // is filtered the same as one with the positive id.
                    if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(entry.getAccountId()))) {
                        cmdCallback.getList(item.type).add(entry);
                    }
                }
                cmdCallback.ret = 1;
                cmdCallback.callback();
                call = null;
            } else {
                Request request;
                // Case-insensitive match of the whole message against ":@", ":@" plus exactly one
                // non-"@" character, ":k_1@" or "::". Example: ":@a" and ":K_1@" match and use the
                // variant of getNormalRequest taking true, while ":@ab" and ":@@" do not. A null
                // message throws here.
                Matcher mb = Pattern.compile("(^(:@)$|^(:@)[^@]|^(:k_1@)$|^(::))$", Pattern.CASE_INSENSITIVE).matcher(message);
                boolean b = mb.find();
                if (b) {
                    request = getNormalRequest(0, true, params);
                } else {
                    request = getNormalRequest(0, params);
                }
                call = client.newCall(request);
                final String finalUrl = url;
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        if (oldcache != null) {
                            cmdCallback.ret = 1;
                            // With a negative lastItemTime nothing from the cache is added, yet
                            // ret is still 1, so the caller gets a successful empty result.
                            if (lastItemTime == null || lastItemTime >= 0) {
                                List<Item> items = DaoCore.getCacheItem(oldcache, null);
                                for (Item item : items) {
                                    Entry entry = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type]);
                                    if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(entry.getAccountId()))) {
                                        cmdCallback.getList(item.type).add(entry);
                                    }
                                }
                            }
                            cmdCallback.callback();
                        } else {
                            cmdCallback.ret = 0;
                            cmdCallback.error = "network error";
                            cmdCallback.callback();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        String result = body.string();
                        cmdCallback.result = result;
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.has("ret") && json.getBoolean("ret")) {
                                List<Relation> relations = new ArrayList<>();
                                Long expired = Constant.EXPIRE_TIME_DISCOVER;
                                // "exptime" is read as seconds and converted to milliseconds;
                                // example: 300 gives 300000 ms. An absent or non-positive value
                                // keeps the default discover expiry.
                                if (json.has("exptime") && json.getLong("exptime") > 0) {
                                    expired = json.getLong("exptime") * 1000;
                                }
                                if (json.has("auto")) {
                                    JSONObject autoObject = json.getJSONObject("auto");
                                    // Categories are read in the order of Item.ITEM_CATEGORY, and
                                    // each JSON item gets its Relation and Item built here with
                                    // the server-given expiry rather than through parseRelation.
                                    for (String category : Item.ITEM_CATEGORY) {
                                        if (autoObject.has(category)) {
                                            JSONArray jsonArray = autoObject.getJSONArray(category);

                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                int itemType = Item.getItemTypeByName(category);
                                                JSONObject jsonItem = jsonArray.getJSONObject(i);
                                                Entry entry = (Entry) gson.fromJson(jsonItem.toString(), Item.ITEM_CLASS[itemType]);
                                                Relation rel = new Relation();
                                                Item item = new Item();
                                                item.id = jsonItem.getLong("ID");
                                                item.content = jsonItem.toString();
                                                item.createTime = System.currentTimeMillis();
                                                item.expiredTime = System.currentTimeMillis() + expired;
                                                relations.add(rel);
                                                item.type = itemType;
                                                rel.item = item;
                                                // Blocked entries are still added to relations, so
                                                // they are cached and filtered again when read back.
                                                if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(entry.getAccountId()))) {
                                                    cmdCallback.getList(itemType).add(entry);
                                                }
                                            }
                                        }
                                    }
                                }

                                // A negative lastItemTime uses the saveCacheItem overload taking
                                // false, under the key that excludes lastitemtime.
                                if (lastItemTime != null && lastItemTime < 0) {
                                    DaoCore.saveCacheItem(false, finalUrl, oldcache, relations, expired);
                                } else {
                                    DaoCore.saveCacheItem(finalUrl, oldcache, relations, expired);
                                }
                                cmdCallback.ret = 1;
                            } else {
                                cmdCallback.ret = 0;
                                // The server's own "error" text is handed on, or an empty string
                                // when it sends none.
                                cmdCallback.error = json.has("error") ? json.getString("error") : "";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cmdCallback.ret = 0;
                            cmdCallback.error = "data error";
                        } finally {
                            body.close();
                        }

                        cmdCallback.callback();
                    }
                });
            }
        }
        return call;
    }

    /**
     * Forwards an item with timer and linkto fixed at 0. No local data changes. Only a response
     * with "ret" true counts as success; a failed request, a false or missing ret and bad JSON all
     * end with ret 0 and no error text.
     */
    public Call forwardItem(Long id, Long itemid, Integer itemtype, final BaseCallback regCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "ForwardItem"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("itemid", itemid));
        params.add(new NameValue("itemtype", itemtype));
        params.add(new NameValue("timer", 0));
        params.add(new NameValue("linkto", 0));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();

                try {
                    JSONObject json = new JSONObject(result);
                    // The success path returns from inside the try; the finally block still closes
                    // the body before the method exits.
                    if (json.has("ret")) {
                        if (json.getBoolean("ret")) {
                            regCallback.ret = 1;
                            regCallback.callback();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    body.close();
                }
                regCallback.ret = 0;
                regCallback.callback();
            }
        });
        return call;
    }

    /**
     * Deletes an item on the server and, on success, removes its cached row and the first Relation
     * found for it, so cached command pages stop showing it.
     */
    public Call deleteItem(Long itemid, Integer itemtype, final BaseCallback regCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "DeleteItem"));
        params.add(new NameValue("itemid", itemid));
        params.add(new NameValue("itemtype", itemtype));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();

                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("ret") && json.getBoolean("ret")) {
                        // The local lookup always uses ITEM_TYPE_CHAT; the itemtype argument is
                        // only sent to the server.
                        Item item = new Select().from(Item.class).where("id=? and type=?", itemid, Item.ITEM_TYPE_CHAT).executeSingle();
                        if (item != null) {
                            Relation relation = new Select().from(Relation.class).where("itemid=?", item.getDbId()).executeSingle();
                            if (relation != null) {
                                relation.delete();
                            }
                            item.delete();
                        }
                        regCallback.ret = 1;
                        regCallback.callback();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    body.close();
                }
                regCallback.ret = 0;
                regCallback.callback();
            }
        });
        return call;
    }

    /**
     * String concatenation turns a null argument into the text "null", which is then sent as that
     * parameter's value.
     */
    public Call shareToFriend(Long id, Long rid, Integer shareFlag, final BaseCallback regCallback) {
        return shareToFriend("" + id, "" + rid, "" + shareFlag, regCallback);
    }

    public Call shareToFriend(String id, String rid, String shareFlag, final BaseCallback regCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "shareToFriend"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("rid", rid));
        params.add(new NameValue("shareflag", shareFlag));
        Request request = getNormalRequest(0, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();

                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("ret") && json.getBoolean("ret")) {
                        regCallback.ret = 1;
                        regCallback.callback();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    body.close();
                }
                regCallback.ret = 0;
                regCallback.callback();
            }
        });
        return call;
    }

    /**
     * Reads the cached event regardless of its expiry time; returns null when no event row has
     * that id.
     */
    public Event getEventInCache(Long eventId) {
        Event event = null;

        Item item = new Select().from(Item.class).where("id=? and type=?", eventId, Item.ITEM_TYPE_EVENT).executeSingle();
        if (item != null) {
            event = gson.fromJson(item.content, Event.class);
        }
        return event;
    }

    /**
     * Merges filter conditions into whereBuff as "<action>?q=cond AND cond...". Conditions are
     * grouped by their field name, the text before the first =, <, >, ( or ). Any field present in
     * newSql replaces all of oldSql's conditions for that field, and "&key=value" pairs are added
     * to params, those of newSql taking the place of oldSql's. The output order follows HashMap
     * iteration, not input order.
     */
    public void mixQuery(Boolean isEvent, String oldSql, String newSql, StringBuffer whereBuff, AtomicBoolean hasCmd, List<NameValue> params) {
        int index;
        String action;
        String signStr;
        String extraParams = null;
        Map<String, String> oldMap = new HashMap<>();
        Map<String, String> newMap = new HashMap<>();

        // Without an earlier query the action defaults to an event or chat scheme; a null isEvent
        // throws on unboxing.
        if (TextUtils.isEmpty(oldSql)) {
            action = "event://?q=";
            if (!isEvent) {
                action = "chat://?q=";
            }
        } else {
            index = oldSql.indexOf("?q=") + 3;
            action = oldSql.substring(0, index);
            if (oldSql.contains("&")) {
                signStr = oldSql.substring(oldSql.indexOf("?q=") + 3, oldSql.indexOf("&"));
                extraParams = oldSql.substring(oldSql.indexOf("&"));
            } else
                signStr = oldSql.substring(oldSql.indexOf("?q=") + 3);
            String[] splitSign = signStr.split(" AND ");
            for (String ss : splitSign) {
                signStr = ss;
                String[] ts;
                // The first piece is the field name; in "price<10" it is "price", so several
                // conditions on one field share a map entry joined by " AND ".
                ts = signStr.split("[=<>(<>)]");
                if (oldMap.containsKey(ts[0])) {
                    String str = oldMap.get(ts[0]);
                    str += " AND " + signStr;
                    oldMap.put(ts[0], str);
                } else
                    oldMap.put(ts[0], signStr);
            }
        }
        // Continuing the example, newSql "price>5&page=3" replaces extraParams with "&page=3" and
        // leaves the condition "price>5".
        if (newSql.contains("&")) {
            extraParams = newSql.substring(newSql.indexOf("&"));
            newSql = newSql.substring(0, newSql.indexOf("&"));
        }
        String[] splitSign = newSql.split(" AND ");
        for (String ss : splitSign) {
            signStr = ss;
            String[] ts;
            ts = signStr.split("[=<>(<>)]");
            if (newMap.containsKey(ts[0])) {
                String str = newMap.get(ts[0]);
                str += " AND " + signStr;
                newMap.put(ts[0], str);
            } else
                newMap.put(ts[0], signStr);
        }

        // New entries overwrite old ones with the same field: "price<10" is dropped for "price>5",
        // and "city=Paris" stays.
        oldMap.putAll(newMap);

        whereBuff.append(action);
        hasCmd.set(oldMap.size() > 0);
        for (String str : oldMap.values()) {
            // Separators are added only when the buffer does not end in "=", so the first
            // condition follows "?q=" directly; a condition that itself ends in "=" also
            // suppresses the next " AND ".
            if (whereBuff.lastIndexOf("=") < whereBuff.length() - 1) {
                whereBuff.append(" AND ");
            }
            whereBuff.append(str);
        }

        // Each non-empty segment must have text after "=", otherwise key[1] throws
        // ArrayIndexOutOfBoundsException; in the example params gains page=3.
        if (extraParams != null) {
            String[] ts = extraParams.split("&");

            for (String s1 : ts) {
                if (!TextUtils.isEmpty(s1)) {
                    String[] key = s1.split("=");
                    params.add(new NameValue(key[0], key[1]));
                }
            }
        }
    }

    /**
     * Reads "<str>.json" from the app assets as one string; a missing or unreadable file is
     * printed and yields null, which the command branches treat as no local data.
     */
    private String loadAssetJson(Context context, String str) {
        InputStream is;
        String fileName;
        String listString;
        try {
            fileName = str + ".json";
            is = context.getAssets().open(fileName);
            listString = FileUtil.convertStreamToString(is);
            return listString;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
