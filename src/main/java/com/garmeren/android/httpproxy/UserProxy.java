/*
 * Runs the account-related server calls and the local user and profile lookups behind them,
 * through one lazily created shared instance. Each network method builds a NameValue list whose
 * "action" entry names the server operation, turns it into a request with getNormalRequest, and
 * enqueues it on the shared client. The caller learns the outcome on OkHttp's background thread:
 * the handler fills the callback's ret, error and result fields and then invokes it. A server
 * "ret" of 0 is reported to callers as ret 1. Sign-in and sign-up also store the returned GID in
 * AppConfiguration and reset the iscurrent flag on every User row. Profile lookups go through
 * EventProxy.getList with list type 4, and local data is read and written through ActiveAndroid
 * queries on User, Cache, Item and Relation.
 */
package com.garmeren.android.httpproxy;

import android.os.Build;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProxy extends BaseProxy {

    private static final String TAG = "UserProxy";
    /**
     * Created on first use by getInstance and reused for every later call.
     */
    private static UserProxy instance;

    private UserProxy() {
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still share a
     * single instance.
     */
    public static synchronized UserProxy getInstance() {
        if (instance == null) {
            instance = new UserProxy();
        }
        return instance;
    }

    /**
     * Signs in by clearing cookies and then posting a SignIn action. imgUrl is sent as "hosturl"
     * and gcId as "email2". On success the callback receives the parsed host User together with
     * the first name, last name and image URL passed in here, not the values in the server
     * profile.
     */
    public Call login(String username, String password, String firstName, String lastName, String FBID, String imgUrl, String gcId, LoginCallback loginCallback) {
        clearCookie();
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "SignIn"));
        nameValues.add(new NameValue("email", username));
        nameValues.add(new NameValue("password", password));
        // Combines the device model and SDK level with a dash. For example, a model "Pixel 5" on
        // SDK 30 gives "Pixel 5-30".
        nameValues.add(new NameValue("devicename", Build.MODEL + '-' + Build.VERSION.SDK_INT));
        nameValues.add(new NameValue("firstname", firstName));
        nameValues.add(new NameValue("lastname", lastName));
        nameValues.add(new NameValue("fbid", FBID));
        nameValues.add(new NameValue("hosturl", imgUrl));
        nameValues.add(new NameValue("email2", gcId));
        nameValues.add(new NameValue("phonetype", "65"));
        nameValues.add(new NameValue("app", AppConfiguration.get().APP));
        Request request = getNormalRequest(0, nameValues);
        final Call call = client.newCall(request);
        // Copies of the arguments that the asynchronous response handler reads after this method
        // has returned.
        final String pass = password;
        final String imgUrlStr = imgUrl;
        final String first = firstName;
        final String last = lastName;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                // A transport failure is reported as ret 0 with a fixed message and null
                // arguments, so the caller can tell it apart from a server rejection, which
                // carries the server's own non-zero ret.
                loginCallback.ret = 0;
                loginCallback.error = "network error";
                loginCallback.callback(null, null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                final String bodyStr = body.string();
                // The raw body is stored before parsing, so the caller can inspect it even when
                // the JSON is malformed.
                loginCallback.result = bodyStr;
                try {
                    JSONObject json = new JSONObject(bodyStr);
                    // A missing "ret" key leaves -1 here, which falls into the final branch and
                    // forwards -1 with the server's error text.
                    int ret = -1;
                    if (json.has("ret")) {
                        ret = json.getInt("ret");
                    }
                    // getString throws when "error" is absent, even on a successful reply. Control
                    // then jumps to the catch block, which invokes the callback without setting
                    // ret or error.
                    String error = json.getString("error");
                    if (ret == 0) {
                        loginCallback.ret = 1;
                        int gid = json.getInt("gid");
                        // The GID is written and persisted before the profile is parsed, so it
                        // stays stored even if parsing the profile later fails.
                        AppConfiguration.get().GID = gid;
                        AppConfiguration.save();

                        String profileStr = json.get("profile").toString();
                        //update before create
                        new Update(User.class).set("iscurrent=?", 0).execute();
                        final User host = User.parseObject(profileStr);
                        // The password comes from the sign-in argument and is not read from the
                        // server profile.
                        host.Password = pass;
                        host.isSelf = 1;
                        host.isCurrent = 1;
                        loginCallback.callback(host, first, last, imgUrlStr);
                    } else if (ret == 10) {
                        loginCallback.ret = ret;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null);
                    } else {
                        loginCallback.ret = ret;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the callback gets nulls, and ret and error keep whatever
                    // values the callback object already had.
                    loginCallback.callback(null, null, null, null);
                } finally {
                    // Closes the body after success, rejection or a parse error alike.
                    body.close();
                }
            }
        });
        return call;
    }

    /**
     * Changes only the account email, using the generic updateProfile request. On success the new
     * email is written into the passed host's UserID in memory and the host is handed on. On
     * failure the callback gets nulls.
     */
    public Call updateAccountEmail(final String email, final User host, final LoginCallback loginCallback) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("email", email));
        return updateProfile(nameValues, new BaseCallback() {

            @Override
            public void callback() {
                if (ret == 1) {
                    host.UserID = email;
                    loginCallback.callback(host, null, null, null);
                } else {
                    loginCallback.callback(null, null, null, null);
                }
            }

        });
    }

    /**
     * Signs up by clearing cookies and then posting a SignUp action. signin is sent as "fbid",
     * imgUrl as "email2" and lang as "channel", while nextProcess is not sent. On success the
     * callback gets the host's names from the parsed profile and a null image URL.
     */
    public Call regitster(final String email, final String password, final String firstName, final String lastName, final String nickname, String nextProcess, String pin, String lang, final String imgUrl, final String signin, LoginCallback loginCallback) {
        clearCookie();
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "SignUp"));
        nameValues.add(new NameValue("email", email));
        nameValues.add(new NameValue("password", password));
        nameValues.add(new NameValue("devicename", Build.MODEL + '-' + Build.VERSION.SDK_INT));
        nameValues.add(new NameValue("channel", lang));
        nameValues.add(new NameValue("firstname", firstName));
        nameValues.add(new NameValue("lastname", lastName));
        nameValues.add(new NameValue("pin", pin));
        nameValues.add(new NameValue("nickname", nickname));
        nameValues.add(new NameValue("phonetype", "65"));
        nameValues.add(new NameValue("fbid", signin));
        nameValues.add(new NameValue("email2", imgUrl));
        nameValues.add(new NameValue("app", AppConfiguration.get().APP));
        Request request = getNormalRequest(0, nameValues);
        final Call call = client.newCall(request);
        final LoginCallback registerCallback = loginCallback;
        final String pass = password;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                registerCallback.ret = 0;
                registerCallback.error = "network error";
                registerCallback.callback(null, null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String bodyStr = body.string();
                registerCallback.result = bodyStr;
                try {
                    JSONObject json = new JSONObject(bodyStr);
                    // Unlike login, a missing "ret" key throws here and takes the catch path.
                    int ret = json.getInt("ret");
                    String error = json.getString("error");
                    if (ret == 0) {
                        registerCallback.ret = 1;
                        int gid = json.getInt("gid");
                        AppConfiguration.get().GID = gid;
                        AppConfiguration.save();

                        String profileStr = json.get("profile").toString();
                        //update before create
                        new Update(User.class).set("iscurrent=?", 0).execute();
                        final User host = User.parseObject(profileStr);
                        host.Password = pass;
                        host.isSelf = 1;
                        host.isCurrent = 1;
                        registerCallback.callback(host, host.FirstName, host.LastName, null);
                    } else if (ret == 10) {
                        // The ret 10 reply must carry a "pin" value, which is stored on the
                        // callback. If it is missing, the method throws before ret is set and the
                        // catch path is taken.
                        registerCallback.pin = json.getString("pin");
                        registerCallback.ret = ret;
                        registerCallback.error = error;
                        registerCallback.callback(null, null, null, null);
                    } else {
                        registerCallback.ret = ret;
                        registerCallback.error = error;
                        registerCallback.callback(null, null, null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    registerCallback.callback(null, null, null, null);
                } finally {
                    body.close();
                }
            }
        });
        return call;
    }

    /**
     * Rebuilds the same action and accountid pair that a profile-info request would use, so
     * getCacheKey produces the matching key. The Cache row stored under that key is then deleted,
     * which forces a later request to go to the server.
     */
    public void removeProfileCache(Long id) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "getprofileinfo"));
        nameValues.add(new NameValue("accountid", id));
        String key = getCacheKey(nameValues);
        new Delete().from(Cache.class).where("key=?", key).execute();
    }

    public Event getLocalProfile(Long id) {
        // Looks for a locally stored event-type Item with this id and turns its JSON content back
        // into an Event with gson. If no such row exists, the method returns null.
        Item item = new Select().from(Item.class).where("id=? and type=?", id, Item.ITEM_TYPE_EVENT).executeSingle();
        if (item != null) {
            Event profile = gson.fromJson(item.content, Event.class);
            return profile;
        } else {
            return null;
        }
    }

    /**
     * Equivalent to calling the three-argument version with refresh false, which lets EventProxy
     * decide whether cached data may be used.
     */
    public Call getProfile(Long id, EventCallback callback) {
        return getProfile(id, false, callback);
    }

    public Call searchProfiles(String keyword, boolean refresh, final EventCallback eventCallback) {
        // Searches by keyword using list type 4. The wrapper copies ret, error and result from the
        // inner callback to the caller's callback before passing on the list. If eventCallback is
        // null, the reply is dropped.
        return EventProxy.getInstance().getList(keyword, 4, refresh, new EventCallback() {
            @Override
            public void callback(List<Event> profileList) {
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;
                    eventCallback.callback(profileList);
                }
            }
        });
    }

    /**
     * get profile event only
     */
    public Call getProfile(Long id, boolean refresh, final EventCallback eventCallback) {
        // A null id becomes an empty keyword instead of the string "null".
        String keyword = id != null ? id.toString() : "";
        return EventProxy.getInstance().getList(keyword, 4, refresh, new EventCallback() {
            @Override
            public void callback(List<Event> profileList) {
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;
                    Event event = null;
                    // Only the first returned event is delivered. A null or empty list delivers
                    // null.
                    if (profileList != null && profileList.size() > 0) {
                        event = profileList.get(0);
                        // The configuration is saved again when the delivered event is the one
                        // whose ID matches the stored PROFILE_ID.
                        if (AppConfiguration.get().PROFILE_ID != null && AppConfiguration.get().PROFILE_ID.longValue() == event.ID.longValue()) {
                            AppConfiguration.save();
                        }
                    }
                    eventCallback.callback(event);
                }
            }
        });
    }

    /**
     * Reads the first element of the reply's "location" array as an event and caches it. It
     * creates or refreshes the Cache row for key, stores the event as an Item, and links the two
     * with a Relation. It returns the parsed Event, an Event with ID -99 when the reply has no
     * "location", or null on a JSON error.
     */
    private Event parseEvent(String key, Cache cache, Response response) throws IOException {
        Event event = null;
        ResponseBody body = response.body();
        String bodyStr = body.string();
        try {
            JSONObject json = new JSONObject(bodyStr);
            JSONObject itemJson = null;
            if (json.has("location")) {
                JSONArray jsonArray = json.getJSONArray("location");
                // An empty "location" array makes getJSONObject throw, and the method then returns
                // null.
                itemJson = jsonArray.getJSONObject(0);
                if (cache == null) {
                    cache = new Cache();
                    cache.key = key;
                } else {
                    // When a cache entry already exists, its old Relation rows are removed first,
                    // so the entry ends up linked only to the item saved below.
                    new Delete().from(Relation.class).where("cacheid=?", cache.getDbId()).execute();
                }
                cache.createTime = System.currentTimeMillis();
                // The cache entry and the item below share the same expiry span, measured from the
                // current time.
                cache.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                cache.save();

                //update event
                Item item = new Item();
                item.id = itemJson.getLong("ID");
                item.content = itemJson.toString();
                item.createTime = System.currentTimeMillis();
                item.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                item.type = Item.ITEM_TYPE_EVENT;
                // The item is saved before the relation is built, because the relation needs the
                // item's database id.
                DaoCore.saveItem(item);

                //relationship
                Relation relationship = new Relation();
                relationship.itemId = item.getDbId();
                relationship.cacheId = cache.getDbId();
                relationship.save();

                event = gson.fromJson(itemJson.toString(), Event.class);
            } else {
                event = new Event();
                // The ID -99 lets callers tell "no location in the reply" apart from a parse
                // failure, which returns null.
                event.ID = -99L;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            body.close();
        }
        return event;
    }

    public User getHostUser() {
        // Returns the single row flagged as both self and current, or null if login or register
        // never produced one.
        return new Select().from(User.class).where("isself=? and iscurrent=?", new Object[]{1, 1}).executeSingle();
    }

    /**
     * Returns true only when all three conditions hold: the host was created less than one day
     * ago, its FBID is "0", and the configured EXPIRED_TIME already lies in the past. For example,
     * a host created three hours ago with FBID "0" and an older EXPIRED_TIME gives true. A host
     * row must exist, because a null from getHostUser fails on the CreateTime read.
     */
    public boolean isHostFresh() {
        User host = getHostUser();
        long curTime = System.currentTimeMillis();
        long createTime = host.CreateTime;
        long ONE_DAY = Constant.TIME_ONE_DAY;
        return (curTime - createTime) < (1 * ONE_DAY) &&
                "0".equals(host.FBID) &&
                AppConfiguration.get().EXPIRED_TIME < curTime;
    }

    /**
     * Answers a follow request with "yes" or "no". Success requires the reply's "ret" to be read
     * as boolean true. A missing key, a false value or an unreadable value all report ret 0 with
     * "Data error".
     */
    public Call confirmFollow(Long id, boolean follow, final BaseCallback followCallback) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "confirmFollow"));
        nameValues.add(new NameValue("id", id));
        nameValues.add(new NameValue("confirm", follow ? "yes" : "no"));
        Request request = getNormalRequest(0, nameValues);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                followCallback.ret = 0;
                followCallback.error = "network error";
                followCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String bodyStr = body.string();
                followCallback.result = bodyStr;
                try {
                    JSONObject json = new JSONObject(bodyStr);
                    if (json.has("ret") && json.getBoolean("ret")) {
                        followCallback.ret = 1;
                        followCallback.callback();
                    } else {
                        followCallback.ret = 0;
                        followCallback.error = "Data error";
                        followCallback.callback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    followCallback.ret = 0;
                    followCallback.error = "Data error";
                    followCallback.callback();
                } finally {
                    body.close();
                }
            }
        });
        return call;
    }

    /**
     * Posts a Logout action. It reports ret 1 only when the string form of the reply's "ret" is
     * "0", and ret 0 with "Data error" otherwise. Local user rows are not changed here.
     */
    public Call logout(final BaseCallback logoutCallback) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "Logout"));
        Request request = getNormalRequest(0, nameValues);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                logoutCallback.ret = 0;
                logoutCallback.error = "network error";
                logoutCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                ResponseBody body = response.body();
                String bodyStr = body.string();
                logoutCallback.result = bodyStr;
                try {
                    JSONObject json = new JSONObject(bodyStr);
                    if (json.has("ret") && "0".equals(json.getString("ret"))) {
                        logoutCallback.ret = 1;
                        logoutCallback.callback();
                    } else {
                        logoutCallback.ret = 0;
                        logoutCallback.error = "Data error";
                        logoutCallback.callback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logoutCallback.ret = 0;
                    logoutCallback.error = "Data error";
                    logoutCallback.callback();
                } finally {
                    body.close();
                }
            }

        });
        return call;
    }

    /**
     * Request field names that callers can put into the list passed to updateProfile.
     */
    public final static String FIRSTNAME = "firstname";
    public final static String LASTNAME = "lastname";
    public final static String OLDPASSWORD = "oldpassword";
    public final static String PASSWORD = "password";
    public final static String DESCRIPTION = "description";
    public final static String PHONESTR = "phonestr";
    public final static String PHONECODE = "phonecode";
    public final static String SEX = "sex";
    public final static String ROLE = "roleflag";
    public final static String CASHPOINTAMA = "cpama";
    public final static String POINTAMA = "pama";

    /**
     * Sends new names together with the old and new password as a single account update.
     */
    public Call updateProfile(final String firstName, final String lastName, String oldPassword, String newPassword, final BaseCallback baseCallback) {
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue(FIRSTNAME, firstName));
        nameValues.add(new NameValue(LASTNAME, lastName));
        nameValues.add(new NameValue(OLDPASSWORD, oldPassword));
        nameValues.add(new NameValue(PASSWORD, newPassword));
        return updateProfile(nameValues, baseCallback);
    }

    /**
     * Appends the updateaccount action to the caller's list, so the list passed in is modified.
     * When baseCallback is null the request is still sent, but both handlers return without doing
     * anything.
     */
    public Call updateProfile(List<NameValue> nameValues, final BaseCallback baseCallback) {
        nameValues.add(new NameValue("action", "updateaccount"));

        Request request = getNormalRequest(0, nameValues);
        final Call call = client.newCall(request);
        final BaseCallback profileCallback = baseCallback;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (baseCallback != null) {
                    profileCallback.ret = 0;
                    profileCallback.error = "network error";
                    profileCallback.callback();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (baseCallback == null) {
                    return;
                }
                //Update Profile
                ResponseBody body = response.body();
                String bodyStr = body.string();
                profileCallback.result = bodyStr;
                try {
                    JSONObject json = new JSONObject(bodyStr);
                    // On success the stored host takes FirstName and LastName from the returned
                    // profile and is saved, whichever fields were sent. On failure the server's
                    // error text is forwarded, or "Unknown error" when the reply has none.
                    if (json.has("ret") && json.getInt("ret") == 0) {
                        User host = getHostUser();
                        JSONObject profileJson = json.getJSONObject("profile");
                        host.FirstName = profileJson.getString("FirstName");
                        host.LastName = profileJson.getString("LastName");
                        host.save();
                        profileCallback.ret = 1;
                    } else {
                        profileCallback.ret = 0;
                        if (json.has("error")) {
                            profileCallback.error = json.getString("error");
                        } else {
                            profileCallback.error = "Unknown error";
                        }
                    }
                } catch (JSONException e) {
                    profileCallback.ret = 0;
                    profileCallback.error = "Data error";
                    e.printStackTrace();
                } finally {
                    body.close();
                }
                // Called exactly once per reply, after the body is closed, whether the update
                // succeeded, was rejected or could not be parsed.
                profileCallback.callback();
            }
        });
        return call;
    }
}
