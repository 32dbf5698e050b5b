package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.AdsJsBean;
import com.garmeren.android.eos.bean.ConstellationBeen;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class ChainUtil {

    private static String keyUrl = "file:///android_asset/www/index.html";
    private static Context context;

    private static String jsString(String value) {
        // A null value is turned into the text "null", so the result is the string literal 'null',
        // not a JavaScript null.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Each UTF-16 unit is escaped separately, so a surrogate pair becomes two escapes.
                // JavaScript joins these back into the same character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void getMeZodic(final String contractName, final String AccountName,
                                  final String nameList, final String pvk, boolean refresh,
                                  final String timer, final int limit, final Double radius,
                                  final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> params = NameValue.list();
        // Only radius and nameList make up the cache key. Calls that differ in any other argument
        // share one cache entry.
        params.add(new NameValue("radius", radius));
        params.add(new NameValue("nameList", nameList));
        // get cache key
        final String key = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        // The cache is used only when refresh is false and the entry is either still unexpired or
        // the device has no internet. When offline, stale data is returned instead of a failure.
        if ((oldcache != null) &&
                (oldcache.expiredTime > System.currentTimeMillis()
                        || !SystemUtil.hasInternet(context)) && !refresh) {
            List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : itemList) {
                // Each cached item holds a Chat serialized as JSON by the save path below, so it
                // is read back with the same Gson mapping.
                Chat value = gson.fromJson(item.content, Chat.class);
                chatList.add(value);
            }
            callback.callback(true, chatList);
        } else {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Every string argument goes through jsString. The numeric limit is inserted
                    // as a plain number.
                    String eval = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + ","
                            + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ")"
                            + ".zodiac(" + jsString(contractName) + ")"
                            + ".get_zodiac_by_account(" + jsString(AccountName) + "," + limit + ")";
                    webView.loadUrl(eval);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // A timeout is armed each time a page load starts. It reports failure only if
                    // loading has not reached 100 percent. A finished page that never logs a
                    // result is left to the console handler.
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress() < 100) {
                                // The timer is cancelled before the callback, so this path reports
                                // at most once.
                                timeOutHelper.cancel();
                                webViewDestroy(webView);
                                callback.callback(false, null);
                            }
                        }
                    });
                }
            });
            // The SDK returns its result through console.log. A LOG message carries either a JSON
            // result or an error text. An ERROR-level message counts as failure.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // the JS SDK reports its result through console output
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        // The timeout is cancelled as soon as any LOG message arrives, so a late
                        // timeout cannot send a second callback after the result.
                        timeOutHelper.cancel();
                        String message = consoleMessage.message();
                        // Both a leading "error:" and an "Error:" anywhere in the message count as
                        // failure. A JSON payload whose text contains "Error:" is therefore also
                        // reported as a failure.
                        if (message.startsWith("error:") || message.contains("Error:")) {
                            callback.callback(false, null);
                            webViewDestroy(webView);
                        } else {
                            Gson gson = new Gson();
                            ConstellationBeen constellationBeen = gson.fromJson(message, ConstellationBeen.class);
                            List<ConstellationBeen.ResultEntity> result = constellationBeen.getResult();
                            List<Relation> relationList = new ArrayList<>();
                            List<Chat> chatList = new ArrayList<>();
                            if (result == null) {
                                return true;
                            }
                            for (int i = 0; i < result.size(); i++) {
                                Chat chat = new Chat();
                                // The id is turned into text and parsed as a long. An id that is
                                // not numeric throws here, and this handler does not catch that.
                                chat.ID = Long.parseLong("" + result.get(i).getId());
                                chat.Type = 81;
                                chat.SubType = result.get(i).getSymbol() + 24;
                                chat.Radius = (double) result.get(i).getLevel();
                                String tag = "#gene=" + result.get(i).getGene()
                                        + "#onchain=" + contractName;
                                chat.ExtraInfo = tag;
                                // The birth value must be a decimal string of epoch units that
                                // fits in a long. Otherwise parseLong throws.
                                chat.CreateTime = Long.parseLong(result.get(i).getBirth());
                                chat.m_LastName = result.get(i).getOwner();
                                String data = result.get(i).getData();
                                JSONObject object = null;
                                // A data field that is not valid JSON only leaves Title and
                                // Message unset. The entry is still added.
                                try {
                                    object = new JSONObject(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (object != null) {
                                    chat.Title = object.optString("name");
                                    chat.Message = object.optString("description");
                                }
                                // Relations and cached entries from this method expire after a
                                // fixed 60000 ms, which is one minute, whatever the timer argument
                                // says.
                                Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), 60000L);
                                relationList.add(relation);
                                chatList.add(chat);
                            }
                            // Here the callback runs before the cache is written. In the ad
                            // methods the cache is written first.
                            callback.callback(true, chatList);
                            webViewDestroy(webView);
                            // An empty result never overwrites the cache, so an earlier non-empty
                            // entry for the same key stays in place.
                            if (chatList.size() > 0) {
                                DaoCore.saveCacheItem(key, oldcache, relationList, 60000L);
                            }
                        }
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void getAdsbyLocation(final String contractName, final String nameList, final String pvk, boolean refresh, final String timer, final Double lat, final Double lon, final Double mapRadius, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> params = NameValue.list();
        // The cache key depends only on nameList. Different coordinates with the same nameList
        // read the same cache entry.
        params.add(new NameValue("nameList", nameList));
        // get cache key
        final String key = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if ((oldcache != null) && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !refresh) {
            List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : itemList) {
                Chat value = gson.fromJson(item.content, Chat.class);
                chatList.add(value);
            }
            callback.callback(true, chatList);
        } else {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The coordinates are inserted as Java decimal text. A null Double becomes the
                    // JavaScript value null.
                    String eval = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ")" + ".get_posts_by_location(" + String.valueOf(lat) + "," + String.valueOf(lon) + "," + String.valueOf(mapRadius) + ")";
                    Log.i("ChainUtil", "adrolling('" + contractName + "')" + ".get_posts_by_location(" + String.valueOf(lat) + "," + String.valueOf(lon) + "," + String.valueOf(mapRadius) + ")");
                    webView.loadUrl(eval);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress() < 100) {
                                timeOutHelper.cancel();
                                webViewDestroy(webView);
                                callback.callback(false, null);
                            }
                        }
                    });
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // the JS SDK reports its result through console output
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String message = consoleMessage.message();
                        if (message.startsWith("error:") || message.contains("Error:")) {
                            callback.callback(false, null);
                            webViewDestroy(webView);
                        } else {
                            // Any failure while parsing, including a bad timer, is caught and
                            // reported as (false, null). One malformed entry fails the whole
                            // batch.
                            try {
                                Gson gson = new Gson();
                                AdsJsBean adsJsBean = gson.fromJson(message, AdsJsBean.class);
                                List<AdsJsBean.ResultBean> result = adsJsBean.getResult();
                                List<Relation> relationList = new ArrayList<>();
                                List<Chat> chatList = new ArrayList<>();
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        Chat chat = new Chat();
                                        chat.EOS_ADROLLING_CHAIN_ITEM_ID = result.get(i).getId().trim();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE = result.get(i).getBalance();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_OWNER = result.get(i).getOwner();
                                        chat.m_LastName = result.get(i).getOwner();
                                        String data = result.get(i).getData();
                                        // Unlike the zodiac path, invalid data JSON throws here
                                        // and fails the request.
                                        JSONObject object = new JSONObject(data);
                                        chat.Title = object.optString("Title");
                                        chat.Message = object.optString("Message");
                                        chat.ExtraInfo = object.optString("ExtraInfo") + " #onChain=" + contractName;
                                        chat.PageUrl = object.optString("PageUrl");
                                        // optString returns "" when a key is missing.
                                        // parseLong("") then throws, so Points, Lat and Log must
                                        // each be present and numeric.
                                        chat.Points = Long.parseLong(object.optString("Points"));
                                        chat.FileUrl = object.optString("FileUrl");
                                        chat.Lat = Double.parseDouble(object.optString("Lat"));
                                        chat.Log = Double.parseDouble(object.optString("Log"));

                                        // timer is given in seconds. For example, "30" gives a
                                        // lifetime of 30000 ms. A timer that is not numeric throws
                                        // and is caught below.
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000L);
                                        relationList.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                                // The cache is written before the callback, and only when at least
                                // one post was parsed.
                                if (chatList.size() > 0) {
                                    DaoCore.saveCacheItem(key, oldcache, relationList, Long.valueOf(timer) * 1000L);
                                }
                                callback.callback(true, chatList);
                                webViewDestroy(webView);
                            } catch (Exception e) {
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }
                        }
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void getPostsbyLocation(final String contractName, final String nameList, final String pvk, boolean refresh, final String timer, final Double lat, final Double lon, final Double mapRadius, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("nameList", nameList));
        // get cache key
        final String key = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if ((oldcache != null) && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !refresh) {
            List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : itemList) {
                Chat value = gson.fromJson(item.content, Chat.class);
                chatList.add(value);
            }
            callback.callback(true, chatList);
        } else {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String eval = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ")" + ".get_posts_by_location(" + String.valueOf(lat) + "," + String.valueOf(lon) + "," + String.valueOf(mapRadius) + ")";
                    Log.i("ChainUtil", "adrolling('" + contractName + "')" + ".get_posts_by_location(" + String.valueOf(lat) + "," + String.valueOf(lon) + "," + String.valueOf(mapRadius) + ")");
                    webView.loadUrl(eval);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress() < 100) {
                                timeOutHelper.cancel();
                                webViewDestroy(webView);
                                callback.callback(false, null);
                            }
                        }
                    });
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // the JS SDK reports its result through console output
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String message = consoleMessage.message();
                        if (message.startsWith("error:") || message.contains("Error:")) {
                            callback.callback(false, null);
                            webViewDestroy(webView);
                        } else {
                            // Any exception from the JSON, a number or the timer turns the whole
                            // response into (false, null).
                            try {
                                Gson gson = new Gson();
                                AdsJsBean adsJsBean = gson.fromJson(message, AdsJsBean.class);
                                List<AdsJsBean.ResultBean> result = adsJsBean.getResult();
                                List<Relation> relationList = new ArrayList<>();
                                List<Chat> chatList = new ArrayList<>();
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        Chat chat = new Chat();
                                        chat.EOS_ADROLLING_CHAIN_ITEM_ID = result.get(i).getId().trim();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE = result.get(i).getBalance();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_OWNER = result.get(i).getOwner();
                                        chat.m_LastName = result.get(i).getOwner();
                                        String data = result.get(i).getData();
                                        // Invalid data JSON throws and fails the request.
                                        JSONObject object = new JSONObject(data);
                                        chat.Title = object.optString("Title");
                                        chat.Message = object.optString("Message");
                                        chat.ExtraInfo = object.optString("ExtraInfo") + " #onChain=" + contractName;
                                        chat.PageUrl = object.optString("PageUrl");
                                        // A missing or non-numeric Points, Lat or Log makes
                                        // parseLong or parseDouble throw on the empty or invalid
                                        // text.
                                        chat.Points = Long.parseLong(object.optString("Points"));
                                        chat.FileUrl = object.optString("FileUrl");
                                        chat.Lat = Double.parseDouble(object.optString("Lat"));
                                        chat.Log = Double.parseDouble(object.optString("Log"));
                                        // The lifetime is timer seconds times 1000, so "60" gives
                                        // 60000 ms.
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000L);
                                        relationList.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                                // An empty result leaves the existing cache entry untouched.
                                if (chatList.size() > 0) {
                                    DaoCore.saveCacheItem(key, oldcache, relationList, Long.valueOf(timer) * 1000L);
                                }
                                callback.callback(true, chatList);
                                webViewDestroy(webView);
                            } catch (Exception e) {
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }
                        }
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;
                }
            });
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void getAdsbyAccount(final String contractName, final String AccountName, final String nameList, final String pvk, boolean refresh, final String timer, final int limit, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("nameList", nameList));
        // get cache key
        final String key = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if ((oldcache != null) && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !refresh) {
            List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : itemList) {
                Chat value = gson.fromJson(item.content, Chat.class);
                chatList.add(value);
            }
            callback.callback(true, chatList);
        } else {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The account name is escaped with jsString. The limit is inserted as a plain
                    // integer.
                    String eval = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + ","
                            + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ")"
                            + ".adrolling(" + jsString(contractName) + ")"
                            + ".get_posts_by_account(" + jsString(AccountName) + "," + limit + ")";
                    Log.i("ChainUtil", "adrolling('" + contractName + "')"
                            + ".get_posts_by_account('" + AccountName + "'," + limit + ")");
                    webView.loadUrl(eval);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress() < 100) {
                                timeOutHelper.cancel();
                                webViewDestroy(webView);
                                callback.callback(false, null);
                            }
                        }
                    });
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // the JS SDK reports its result through console output
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String message = consoleMessage.message();
                        if (message.startsWith("error:") || message.contains("Error:")) {
                            callback.callback(false, null);
                            webViewDestroy(webView);
                        } else {
                            // Parsing errors and a timer that is not numeric are all reported as
                            // (false, null).
                            try {
                                Gson gson = new Gson();
                                AdsJsBean adsJsBean = gson.fromJson(message, AdsJsBean.class);
                                List<AdsJsBean.ResultBean> result = adsJsBean.getResult();
                                List<Relation> relationList = new ArrayList<>();
                                List<Chat> chatList = new ArrayList<>();
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        Chat chat = new Chat();
                                        chat.EOS_ADROLLING_CHAIN_ITEM_ID = result.get(i).getId().trim();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE = result.get(i).getBalance();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_OWNER = result.get(i).getOwner();
                                        chat.m_LastName = result.get(i).getOwner();
                                        String data = result.get(i).getData();
                                        JSONObject object = new JSONObject(data);
                                        chat.Title = object.optString("Title");
                                        chat.Message = object.optString("Message");
                                        chat.ExtraInfo = object.optString("ExtraInfo") + " #onChain=" + contractName;
                                        chat.PageUrl = object.optString("PageUrl");
                                        // Points, Lat and Log must be present numeric strings.
                                        // Otherwise the whole batch fails.
                                        chat.Points = Long.parseLong(object.optString("Points"));
                                        chat.FileUrl = object.optString("FileUrl");
                                        chat.Lat = Double.parseDouble(object.optString("Lat"));
                                        chat.Log = Double.parseDouble(object.optString("Log"));
                                        // The relation lifetime is timer seconds converted to
                                        // milliseconds.
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000L);
                                        relationList.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                                // The cache is replaced only when the result holds at least one
                                // post.
                                if (chatList.size() > 0) {
                                    DaoCore.saveCacheItem(key, oldcache, relationList, Long.valueOf(timer) * 1000L);
                                }
                                callback.callback(true, chatList);
                                webViewDestroy(webView);
                            } catch (Exception e) {
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }

                        }
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;
                }
            });
        }
    }

}
