package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.ConstellationBeen;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChainUtil {
    private static Context context;

    private static String keyUrl="file:///android_asset/www/index.html";

    private static String jsString(String value) {
        // String.valueOf turns a null argument into the four-letter text "null", so a null value
        // reaches the script as the string 'null', not as a JavaScript null.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Serves lists only from the local Cache table, never from the network, and always calls the
     * callback once with ret = 1, even when nothing was cached. The "localUser" type fills lists
     * keyed by each item's type. Other types go into list 2.
     */
    public static void loadLocal(String accountName, String type, String names, boolean isAll, final CommandCallback callback) {
        Gson gson = new Gson();
        if (type.equals("localUser")) {
            List<NameValue> options = NameValue.list();
            options.add(new NameValue("getLocalKmenu", "localKmenu"));
            String cacheKey = getCacheKey(options);
            // The cache key must be built from the same options, in the same order, as the request
            // that stored the rows. Otherwise the lookup misses.
            Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
            if (oldcache != null) {
                List<Item> cacheItem = DaoCore.getCacheItem(oldcache, null);
                for (Item item : cacheItem) {
                    Event relation = gson.fromJson(item.content, Event.class);
                    callback.getList(item.type).add(relation);
                }
                callback.ret = 1;
                callback.callback();
            } else {
                callback.ret = 1;
                callback.callback();
            }
        } else {
            // When isAll is set, the cached confirmed-account names are collected into a JSON
            // array. That array text is then the key for a second cache lookup of their stories,
            // which are added before the hot items.
            if (isAll) {
                List<NameValue> options = NameValue.list();
                options.add(new NameValue("action", "get_confirmed"));
                options.add(new NameValue("accountName", accountName));
                options.add(new NameValue("contractName", AppConfiguration.get().profileFollowCotractId));
                options.add(new NameValue("radius", 8.0));
                String cacheKey = getCacheKey(options);

                Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
                List<Item> cacheItems;
                JSONArray array = new JSONArray();
                String lists = "";
                if (oldcache != null) {
                    cacheItems = DaoCore.getCacheItem(oldcache, null);
                    for (Item item : cacheItems) {
                        Entry entry = gson.fromJson(item.content, Chat.class);
                        array.put(((Chat) entry).m_LastName);
                    }
                    // An empty cached list leaves lists empty, so the stories lookup is skipped.
                    if (cacheItems.size() > 0) {
                        lists = array.toString();
                    }
                }
                if (!TextUtils.isEmpty(lists)) {
                    List<NameValue> optionList = NameValue.list();
                    // The name list is part of both the action value and nameList, so each
                    // distinct list has its own cache entry.
                    optionList.add(new NameValue("action", "get_stories" + lists));
                    optionList.add(new NameValue("radius", 10.0));
                    optionList.add(new NameValue("nameList", lists));
                    String key = getCacheKey(optionList);
                    Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
                    if (cache != null) {
                        List<Item> items = DaoCore.getCacheItem(cache, null);
                        for (Item item : items) {
                            Chat chat = gson.fromJson(item.content, Chat.class);
                            // Only items whose Message is JSON are used. Any other item is dropped
                            // for every type, including "localStory".
                            if (isJson(chat.Message)) {
                                EosHotNewsBean eosHotNews = gson.fromJson(chat.Message, EosHotNewsBean.class);
                                if (type.equals("localPhoto")) {
                                    // A photo item has an image URL and no video URL. Any item
                                    // with a video URL counts as a video, even if it also has an
                                    // image.
                                    if (!TextUtils.isEmpty(eosHotNews.getImage_url()) && TextUtils.isEmpty(eosHotNews.getVideo_url())) {
                                        if (TextUtils.isEmpty(chat.ExtraInfo)) {
                                            // The marker is appended with a leading space when
                                            // ExtraInfo already has text. Otherwise it stands
                                            // alone.
                                            chat.ExtraInfo = "#onChainStyle=" + 33;
                                        } else {
                                            chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=" + 33;
                                        }
                                        callback.getList(2).add(chat);
                                    }
                                } else if (type.equals("localVideo")) {
                                    if (!TextUtils.isEmpty(eosHotNews.getVideo_url())) {
                                        if (TextUtils.isEmpty(chat.ExtraInfo)) {
                                            chat.ExtraInfo = "#onChainStyle=" + 33;
                                        } else {
                                            chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=" + 33;
                                        }
                                        callback.getList(2).add(chat);
                                    }
                                } else if (type.equals("localStory")) {
                                    callback.getList(2).add(chat);
                                }
                            }
                        }
                    }
                }
            }
            // The hot list is read for every non-user type, whether or not isAll is set, and is
            // added after any stories.
            List<NameValue> optionList = NameValue.list();
            optionList.add(new NameValue("action", "get_hots" + names));
            optionList.add(new NameValue("radius", 12.0));
            optionList.add(new NameValue("nameList", names));
            String key = getCacheKey(optionList);
            Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
            if (cache != null) {
                List<Item> items = DaoCore.getCacheItem(cache, null);
                for (Item item : items) {
                    Chat chat = gson.fromJson(item.content, Chat.class);
                    if (isJson(chat.Message)) {
                        EosHotNewsBean eosHotNews = gson.fromJson(chat.Message, EosHotNewsBean.class);
                        if (type.equals("localPhoto")) {
                            if (!TextUtils.isEmpty(eosHotNews.getImage_url()) && TextUtils.isEmpty(eosHotNews.getVideo_url())) {
                                if (TextUtils.isEmpty(chat.ExtraInfo)) {
                                    chat.ExtraInfo = "#onChainStyle=" + 33;
                                } else {
                                    chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=" + 33;
                                }
                                callback.getList(2).add(chat);
                            }
                        } else if (type.equals("localVideo")) {
                            if (!TextUtils.isEmpty(eosHotNews.getVideo_url())) {
                                if (TextUtils.isEmpty(chat.ExtraInfo)) {
                                    chat.ExtraInfo = "#onChainStyle=" + 33;
                                } else {
                                    chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=" + 33;
                                }
                                callback.getList(2).add(chat);
                            }
                        } else if (type.equals("localStory")) {
                            callback.getList(2).add(chat);
                        }
                    }
                }
                callback.ret = 1;
                callback.callback();
            } else {
                callback.ret = 1;
                callback.callback();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void isLiked(String contract, String username, String prvKey, String slug, final StateCallback callback) {
        // Each call uses its own throwaway WebView: it loads the local SDK page, runs one script
        // once the page finishes, and reads the answer from the first LOG console message. Both
        // the timeout path and the console path destroy the view.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        final WebView finalWebView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The query runs only after onPageFinished, because the EosSdk object defined by
                // the page does not exist before then. Every string argument goes through
                // jsString.
                String str = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(prvKey) + ").favorite(" + jsString(contract) + ").is_favorite(" + jsString(username) + "," + jsString(slug) + ")";
                finalWebView.loadUrl(str);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The timer is armed when the page starts loading. When it fires, it only reports
                // failure if the page is still below 100% progress. Once the page has loaded, the
                // timer no longer fails the call, and the result depends on a console message
                // arriving.
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (finalWebView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            webViewDestroy(finalWebView);
                            callback.callback(false);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // The first LOG message is taken as the result, so the script must log nothing
                // before its answer.
                if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    final String resDate = message.message();
                    if (resDate.contains("error:") || resDate.contains("Error:")) {
                        callback.callback(false);
                    } else if (resDate.equals("{\"result\":true}"))
                        callback.callback(true);
                    else {
                        callback.callback(false);
                    }
                    webViewDestroy(finalWebView);
                }
                // Returning true consumes every console message, so none reach the default logcat
                // output.
                return true;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void setLikeApi(String contract, String username, String slug, String prvKey, boolean answer, String solve, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        final WebView finalWebView = webView;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String str;
                // answer picks between adding the favorite, which passes solve as an extra
                // argument, and removing it.
                if (answer) {
                    str = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(prvKey) + ").favorite(" + jsString(contract) + ").favorite(" + jsString(username) + "," + jsString(slug) + "," + jsString(solve) + ")";
                } else {
                    str = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(prvKey) + ").favorite(" + jsString(contract) + ").remove(" + jsString(username) + "," + jsString(slug) + ")";
                }
                finalWebView.loadUrl(str);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (finalWebView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            webViewDestroy(finalWebView);
                            callback.callback(false);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    final String resDate = message.message();
                    // Here only a leading "error:" or any "Error:" counts as failure. Every other
                    // LOG message counts as success, whatever it contains.
                    if (resDate.startsWith("error:") || resDate.contains("Error:")){
                        callback.callback(false);
                    }
                    else {
                        callback.callback(true);
                    }
                    webViewDestroy(finalWebView);
                }
                return true;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void claimConstellation(String AccountName, String contract, String prvKey, Integer sign, boolean dirty, StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        final WebView finalWebView = webView;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // sign is put in as a number without quotes. A null Integer becomes the bare token
                // null in the script.
                String url_str = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(prvKey) + ").zodiac(" + jsString(contract) + ").claim(" + jsString(AccountName) + "," + String.valueOf(sign) + ")";
                finalWebView.loadUrl(url_str);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (finalWebView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            webViewDestroy(finalWebView);
                            callback.callback(false);
                        }
                    }
                });
            }

        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    final String result = message.message();
                    // This check matches "error" anywhere, in either case of the first letter, so
                    // it is looser than the checks in the other calls.
                    if (result.contains("error") || result.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(finalWebView);
                }
                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void getAllZodic(String contract, final String cacheName, final String nameList, final String prvKey, final boolean isDirty, final String timer, final int limit, Double radius, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> getOptions = NameValue.list();
        getOptions.add(new NameValue("radius", radius));
        getOptions.add(new NameValue("nameList", nameList));
        // The key is built only from radius and nameList, so calls that differ only in contract,
        // timer or limit share one cache entry.
        final String cacheKey = getCacheKey(getOptions);
        final Cache olderCache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Reads from the chain when there is no cached row, or the row has expired and the device
        // is online, or the caller forces it with isDirty. Because && binds tighter than ||,
        // isDirty alone is enough to skip the cache even when offline. An expired row with no
        // connection is still served from the cache.
        if (olderCache == null || (olderCache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context) || isDirty)) {
            WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            final WebView finalWebView = webView;
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // timer and limit go into the script as raw text without jsString, so timer
                    // must be numeric text. It is also parsed with Long.valueOf below, and a
                    // non-numeric value ends up in the catch.
                    String url_str = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(prvKey) + ").zodiac(" + jsString(contract) + ").get_all_zodiacs(" + timer + "," + limit + ")";

                    finalWebView.loadUrl(url_str);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (finalWebView.getProgress() < 100) {
                                timeOutHelper.cancel();
                                webViewDestroy(finalWebView);
                                callback.callback(false, null);
                            }
                        }
                    });
                }
            });
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onConsoleMessage(ConsoleMessage message) {
                    if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        final String content1 = message.message();
                        if (content1.startsWith("error:") || content1.contains("Error:")) {
                            callback.callback(false, null);
                            webViewDestroy(finalWebView);
                        } else {
                            try {
                                ConstellationBeen constellationBeen = new Gson().fromJson(content1, ConstellationBeen.class);
                                List<ConstellationBeen.ResultEntity> result = constellationBeen.getResult();
                                List<Relation> relations = new ArrayList<>();
                                List<Chat> chats = new ArrayList<>();
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        Chat chat = new Chat();
                                        // The id is turned into text and then parsed, so it must
                                        // print as a plain integer. A value such as "1.0" throws
                                        // and lands in the catch.
                                        chat.ID = Long.parseLong(result.get(i).getId() + "");
                                        chat.Type = 81;
                                        chat.SubType = result.get(i).getSymbol() + 24;
                                        chat.Radius = (double) result.get(i).getLevel();
                                        chat.ExtraInfo = "#gene=" + result.get(i).getGene() + "#onchain=" + contract;
                                        chat.CreateTime = Long.parseLong(result.get(i).getBirth());
                                        chat.m_LastName = result.get(i).getOwner();
                                        String data = result.get(i).getData();
                                        JSONObject object = new JSONObject(data);
                                        chat.Title = object.optString("name");
                                        chat.Message = object.optString("description");
                                        // The timer is taken as seconds, and * 1000 converts it to
                                        // the milliseconds used for cache times. For example,
                                        // "1700" gives 1700000.
                                        Relation constellation =   DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
                                        relations.add(constellation);
                                        chats.add(chat);
                                    }
                                }
                                // An empty or missing result never writes the cache, so the old
                                // row, if any, stays as it was. The callback still reports success
                                // with an empty list.
                                if (chats.size() > 0) {
                                    DaoCore.saveCacheItem(cacheKey, olderCache, relations, Long.valueOf(timer) * 1000);
                                }
                                callback.callback(true, chats);
                                webViewDestroy(finalWebView);
                            } catch (Exception ex) {
                                callback.callback(false, null);
                                webViewDestroy(finalWebView);
                            }
                        }
                    } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;
                }
            });
        } else {
            List<Item> items = DaoCore.getCacheItem(olderCache, null);
            List<Chat> chats = new ArrayList<Chat>();
            Gson gson = new Gson();
            for (Item item : items) {
                chats.add(gson.fromJson(item.content, Chat.class));
            }
            callback.callback(true, chats);
        }
    }



}
