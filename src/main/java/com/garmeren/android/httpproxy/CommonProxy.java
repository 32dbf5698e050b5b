package com.garmeren.android.httpproxy;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.IdArrayCallback;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests that belong to no kind of item: the push token, the checks of posted pictures, the
 * items paid for, the bot rooms, and plain GETs to other sites.
 *
 * Requests (GET on the web service, like the other proxies):
 *   action=setToken&token=<push token>&phonetype=65          answer {"ret":true}
 *   action=analyzeLegal&url=<picture>&table=<kind>&id=<channel>&itemid=<item>   answer {"ret":true}
 *   action=analyzeProfileLegal                               checks the user's own picture
 *   action=pdids                                             answer {"ret":true,"ids":[item id...]}
 *   action=botApi&id=<room id>&type=<room subtype>&tags=..&message=..
 *       answer {"ret":true,"auto":{"chat":[chat...]}} (the shape of iCMD)
 */
public class CommonProxy extends BaseProxy {
    private static final String TAG = "CommonProxy";
    private static CommonProxy instance;

    /**
     * Answer of a plain GET: ret 1 with the body, or 0 with the error.
     */
    public static abstract class OKCallback {
        /**
         * ret is 1 only for a 2xx answer, and json is then the body. With ret 0, json is the error
         * message, or the body of a non-2xx answer.
         */
        public abstract void callback(int ret, String json);
    }

    /**
     * Made once, on first use. Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized CommonProxy getInstance() {
        if (instance == null) {
            instance = new CommonProxy();
        }
        return instance;
    }

    private CommonProxy() {
    }

    /**
     * Tells the server where to push to this device; an empty token stops the pushes (sign-out).
     */
    public Call setToken(String token, final BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "setToken"));
        params.add(new NameValue("token", token));
        params.add(new NameValue("phonetype", "65"));
        return simpleCall(params, baseCallback);
    }

    /**
     * Asks the server to check a posted picture (url) of item itemId in channel id; table names
     * the kind of item ("comments"...). Nothing waits for the answer.
     */
    public Call analyzeLegal(String url, String table, long id, Long itemId) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "analyzeLegal"));
        params.add(new NameValue("url", url));
        params.add(new NameValue("table", table));
        params.add(new NameValue("id", id));
        params.add(new NameValue("itemid", itemId));
        // Nothing waits for the answer. With a null callback, simpleCall still reads and closes
        // the body.
        return simpleCall(params, null);
    }

    /**
     * Asks the server to check the signed-in user's new picture.
     */
    public Call analyzeProfileLegal() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "analyzeProfileLegal"));
        // ACCOUNT_ID is read at call time, so it must be set before the call.
        params.add(new NameValue("accountid", AppConfiguration.get().ACCOUNT_ID));
        return simpleCall(params, null);
    }

    /**
     * The ids of the items the signed-in user paid for.
     */
    public Call pdids(final IdArrayCallback idArrayCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "pdids"));
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                idArrayCallback.ret = 0;
                idArrayCallback.error = "network error";
                // Even on failure the callback gets an empty array, never null; ret is what tells
                // a failure from no purchases.
                idArrayCallback.callback(new long[0]);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                idArrayCallback.result = result;
                long[] ids = new long[0];
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("ret") && json.getBoolean("ret")) {
                        if (json.has("ids")) {
                            JSONArray array = json.getJSONArray("ids");
                            // A non-number entry throws. ret is then 0, but ids is still handed
                            // on, filled up to that entry and zero after it.
                            ids = new long[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                ids[i] = array.getLong(i);
                            }
                        }
                        idArrayCallback.ret = 1;
                    } else {
                        idArrayCallback.ret = 0;
                        idArrayCallback.error = json.has("error") ? json.getString("error") : "data error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    idArrayCallback.ret = 0;
                    idArrayCallback.error = "data error";
                } finally {
                    body.close();
                }
                idArrayCallback.callback(ids);
            }
        });
        return call;
    }

    /**
     * Sends a message (with the tags picked) to the bot of a room; its answers come back as chats.
     */
    public Call botApi(Like room, String tags, String message, final CommandCallback cmdCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "botApi"));
        // room must not be null; its ID and SubType become the id and type parameters.
        params.add(new NameValue("id", room.ID));
        params.add(new NameValue("type", room.SubType));
        params.add(new NameValue("tags", tags));
        params.add(new NameValue("message", message));
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                cmdCallback.ret = 0;
                cmdCallback.error = "network error";
                cmdCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                cmdCallback.result = result;
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("ret") && json.getBoolean("ret")) {
                        if (json.has("auto")) {
                            JSONObject auto = json.getJSONObject("auto");
                            // Only the keys in Item.ITEM_CATEGORY are read, and other keys in auto
                            // are ignored. Each entry is parsed to its type's class in ITEM_CLASS
                            // and added to that type's list in the callback.
                            for (String category : Item.ITEM_CATEGORY) {
                                if (auto.has(category)) {
                                    int type = Item.getItemTypeByName(category);
                                    JSONArray array = auto.getJSONArray(category);
                                    for (int i = 0; i < array.length(); i++) {
                                        Entry entry = (Entry) gson.fromJson(array.get(i).toString(), Item.ITEM_CLASS[type]);
                                        cmdCallback.getList(type).add(entry);
                                    }
                                }
                            }
                        }
                        cmdCallback.ret = 1;
                    } else {
                        cmdCallback.ret = 0;
                        cmdCallback.error = json.has("error") ? json.getString("error") : "data error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    cmdCallback.ret = 0;
                    cmdCallback.error = "data error";
                } finally {
                    body.close();
                }
                // The callback runs exactly once after a response, whatever the parse gave.
                cmdCallback.callback();
            }
        });
        return call;
    }

    /**
     * A GET of any URL: ret 1 with the body when the answer is 2xx.
     */
    public Call call(String url, final OKCallback okCallback) {
        // Plain GET of any URL; no web-service parameters are added.
        return get(client, url, okCallback);
    }

    /**
     * Whether the Facebook sign-in can be reached from here (5 s at most).
     */
    public Call pingFaceBookCom(final OKCallback okCallback) {
        // A copy of the shared client with 5 s connect and read timeouts; the shared client itself
        // keeps its settings.
        OkHttpClient quick = client.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
        return get(quick, "https://www.facebook.com/", okCallback);
    }

    private Call get(OkHttpClient httpClient, final String url, final OKCallback okCallback) {
        Request request;
        try {
            // A malformed URL makes the builder throw IllegalArgumentException. The callback then
            // runs at once on this thread with ret 0, and null is returned instead of a Call.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            okCallback.callback(0, e.getMessage());
            return null;
        }
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CLog.e(TAG, "GET " + url + ": " + e);
                okCallback.callback(0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // A null body counts as empty text. ret follows the HTTP status, not the body.
                String result = body == null ? "" : body.string();
                if (body != null) {
                    body.close();
                }
                okCallback.callback(response.isSuccessful() ? 1 : 0, result);
            }
        });
        return call;
    }

    /**
     * A request answered by {"ret":true} or {"ret":false,"error":..}; the callback may be null.
     */
    private Call simpleCall(List<NameValue> params, final BaseCallback baseCallback) {
        Request request = getNormalRequest(0, true, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CLog.e(TAG, "request failed: " + e);
                if (baseCallback != null) {
                    baseCallback.ret = 0;
                    baseCallback.error = "network error";
                    baseCallback.callback();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                // The body is read and closed before the null check, so the connection is released
                // even when nothing waits.
                body.close();
                if (baseCallback == null) {
                    return;
                }
                baseCallback.result = result;
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing ret counts as failure.
                    if (json.has("ret") && json.getBoolean("ret")) {
                        baseCallback.ret = 1;
                    } else {
                        baseCallback.ret = 0;
                        baseCallback.error = json.has("error") ? json.getString("error") : "data error";
                    }
                } catch (JSONException e) {
                    baseCallback.ret = 0;
                    baseCallback.error = "data error";
                }
                baseCallback.callback();
            }
        });
        return call;
    }
}
