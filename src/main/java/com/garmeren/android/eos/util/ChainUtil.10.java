package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.AdsJsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class ChainUtil {

    private static Context context;
    private static String keyUrl = "file:///android_asset/www/index.html";

    /**
     * Wraps a value as a double-quoted JavaScript string literal so arguments cannot end the
     * literal early. A null becomes the four-letter text "null" because of String.valueOf.
     */
    private static String jsString(String value) {
        // The percent sign is escaped because loadUrl with a "javascript:" URL may percent-decode
        // the script, which would turn "%22" into a live quote. U+2028 and U+2029 are escaped
        // because older JavaScript engines treat them as line breaks inside a string literal.
        return JSONObject.quote(String.valueOf(value))
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * @param contractName   contract model name
     * @param AccountName    account name passed to the region query
     * @param nameList       name list used to build the cache key
     * @param pvk            login account pvk
     * @param middleServices skip the cache if true
     * @param timer          cache lifetime in seconds
     * @param limit          maximum number of posts
     * @param callback       result callback
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getAdsbyRegion(String contractName, String AccountName, String nameList, String pvk, boolean middleServices, String timer, int limit, final ChainListCallback callback) {
        final TimeOutHelper helper = new TimeOutHelper();
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("nameList", nameList));
        // The cache key is built only from nameList, so calls that differ only in contractName,
        // AccountName or limit share one cache entry.
        final String cacheKey = getCacheKey(list);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Cached posts are used when the entry has not expired, or when there is no network even
        // if it has expired. The cache is skipped whenever middleServices is true.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !middleServices) {
            List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : itemList) {
                // Each cached Item holds a Chat as JSON, the same form written by parseRelation
                // below.
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
            return;
        }
        final WebView webView = new WebView(context);
        // loadUrl only starts an asynchronous load on this thread, so the clients set just below
        // are in place before the page calls back.
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The SDK call can only run after index.html has finished loading. All string
                // arguments go through jsString; limit is an int, so it is inserted as a number.
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").get_posts_by_region(" + jsString(AccountName) + "," + limit + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').get_posts_by_region('" + AccountName + "'," + limit + ")");
                webView.loadUrl(js);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The timer is started per page start, so the script load and the console reply
                // share one 15-second budget. It fires a failure only if the page itself never
                // finished loading.
                helper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            helper.cancel();
                            webViewDestroy(webView);
                            callback.callback(false, null);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //js信息
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    // Any LOG-level console line is taken as the SDK's reply, so it stops the
                    // timeout before the line is parsed.
                    helper.cancel();
                    String json = consoleMessage.message();
                    // Replies are treated as errors if they start with "error:" or contain
                    // "Error:" anywhere, including inside post data.
                    if (json.startsWith("error:") || json.contains("Error:")) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                        return true;
                    }

                    try {
                        Gson gson = new Gson();
                        AdsJsBean bean = gson.fromJson(json, AdsJsBean.class);
                        List<AdsJsBean.ResultBean> results = bean.getResult();
                        List<Relation> resultChats = new ArrayList<>();
                        List<Chat> chatList = new ArrayList<>();
                        if (results != null) {
                            for (int i = 0; i < results.size(); i++) {
                                Chat chat = new Chat();
                                // The id is trimmed because it becomes the item key; balance and
                                // owner are copied as they are.
                                chat.EOS_ADROLLING_CHAIN_ITEM_ID = results.get(i).getId().trim();
                                chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE = results.get(i).getBalance();
                                chat.EOS_ADROLLING_ITEM_CHAIN_OWNER = results.get(i).getOwner();
                                chat.m_LastName = results.get(i).getOwner();
                                String data = results.get(i).getData();
                                // Each result's data is itself a JSON string. Missing text fields
                                // become empty strings through optString.
                                JSONObject object = new JSONObject(data);
                                chat.Title = object.optString("Title");
                                chat.Message = object.optString("Message");
                                // The contract name is appended so a cached post can later be
                                // traced back to its contract. For example, "x" becomes "x
                                // #onChain=ads".
                                chat.ExtraInfo = object.optString("ExtraInfo") + " #onChain=" + contractName;
                                chat.PageUrl = object.optString("PageUrl");
                                // Points, Lat and Log must be present and numeric. A missing key
                                // gives "", which makes parse throw, and the catch then reports
                                // the whole reply as failed, not just this post.
                                chat.Points = Long.parseLong(object.optString("Points"));
                                chat.FileUrl = object.optString("FileUrl");
                                chat.Lat = Double.parseDouble(object.optString("Lat"));
                                chat.Log = Double.parseDouble(object.optString("Log"));
                                // timer is in seconds and converted to milliseconds: "300" gives
                                // 300000. Text that is not a number throws and fails the reply.
                                resultChats.add(DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000));
                                chatList.add(chat);
                            }
                        }

                        // An empty reply is not saved, so an existing cache entry survives it and
                        // is still served later.
                        if (chatList.size() > 0) {
                            DaoCore.saveCacheItem(cacheKey, oldcache, resultChats, Long.valueOf(timer) * 1000);
                        }
                        callback.callback(true, chatList);
                        webViewDestroy(webView);

                    } catch (Exception e) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    //error
                    helper.cancel();
                    callback.callback(false, null);
                }
                // Returning true for every level keeps console messages from also going to the
                // default console handler.
                return true;
            }
        });
    }

    /**
     * @param contractName get model name
     * @param AccountName  get account name
     * @param nameList     name list used to build the cache key
     * @param pvk          pvk
     * @param middle       get cache if false
     * @param timer        cache lifetime in seconds
     * @param limit        limit
     * @param callback     callback data
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getFavoritesbyAccount(String contractName, String AccountName, String nameList, String pvk, boolean middle, String timer, int limit, final ChainListCallback callback) {
        final TimeOutHelper helper = new TimeOutHelper();
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("nameList", nameList));
        // As above, only nameList forms the key, so callers must give each query its own nameList.
        final String cacheKey = getCacheKey(list);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !middle) {
            List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : itemList) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
            return;
        }
        // The WebView is created only after the cache check, so a cache hit never loads the page.
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The SDK call runs once the asset page has loaded, with all strings quoted by
                // jsString.
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").get_favorites_by_account(" + jsString(AccountName) + "," + limit + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').get_favorites_by_account('" + AccountName + "'," + limit + ")");
                webView.loadUrl(js);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reports failure after 15 seconds if the page has not fully loaded.
                helper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            helper.cancel();
                            webViewDestroy(webView);
                            callback.callback(false, null);
                        }
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //js信息
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    helper.cancel();
                    String json = consoleMessage.message();
                    if (json.startsWith("error:") || json.contains("Error:")) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                        return true;
                    }
                    try {
                        Gson gson = new Gson();
                        AdsJsBean bean = gson.fromJson(json, AdsJsBean.class);
                        List<AdsJsBean.ResultBean> results = bean.getResult();
                        List<Relation> resultChats = new ArrayList<>();
                        List<Chat> chatList = new ArrayList<>();
                        if (results != null) {
                            for (int i = 0; i < results.size(); i++) {
                                Chat chat = new Chat();
                                chat.EOS_ADROLLING_CHAIN_ITEM_ID = results.get(i).getId().trim();
                                chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE = results.get(i).getBalance();
                                chat.EOS_ADROLLING_ITEM_CHAIN_OWNER = results.get(i).getOwner();
                                chat.m_LastName = results.get(i).getOwner();
                                String data = results.get(i).getData();
                                JSONObject object = new JSONObject(data);
                                chat.Title = object.optString("Title");
                                chat.Message = object.optString("Message");
                                chat.ExtraInfo = object.optString("ExtraInfo") + " #onChain=" + contractName;
                                chat.PageUrl = object.optString("PageUrl");
                                // A post without numeric Points, Lat and Log fails the whole reply
                                // through the catch below.
                                chat.Points = Long.parseLong(object.optString("Points"));
                                chat.FileUrl = object.optString("FileUrl");
                                chat.Lat = Double.parseDouble(object.optString("Lat"));
                                chat.Log = Double.parseDouble(object.optString("Log"));
                                resultChats.add(DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000));
                                chatList.add(chat);
                            }
                        }
                        // Only non-empty replies replace the cache entry.
                        if (chatList.size() > 0) {
                            DaoCore.saveCacheItem(cacheKey, oldcache, resultChats, Long.valueOf(timer) * 1000);
                        }
                        callback.callback(true, chatList);
                        webViewDestroy(webView);
                    } catch (Exception e) {
                        callback.callback(false, null);
                        webViewDestroy(webView);

                    }
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    helper.cancel();
                    //error
                    callback.callback(false, null);
                }
                return true;
            }
        });
    }

    /**
     * @param contractName contract model name
     * @param promo_region promotion region to query
     * @param nameList     name list used to build the cache key
     * @param pvk          login account pvk
     * @param middle       skip the cache if true
     * @param timer        cache lifetime in seconds
     * @param limit        not used by the query
     * @param callback     result callback
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getPromoPosts(String contractName, String promo_region, String nameList, String pvk, boolean middle, String timer, int limit, final ChainListCallback callback) {
        final TimeOutHelper helper = new TimeOutHelper();
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("nameList", nameList));
        final String cacheKey = getCacheKey(list);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Stale cache is still served when offline, unless middle is true.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !middle) {
            List<Item> itemList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : itemList) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
            return;
        }
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // promo_region goes through jsString like the other string arguments.
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").get_promo_posts(" + jsString(promo_region) + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').get_promo_posts('" + promo_region + "')");
                webView.loadUrl(js);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                helper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            helper.cancel();
                            webViewDestroy(webView);
                            callback.callback(false, null);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //js信息
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    helper.cancel();
                    String json = consoleMessage.message();
                    if (json.startsWith("error:") || json.contains("Error:")) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                        return true;
                    }
                    try {
                        Gson gson = new Gson();
                        AdsJsBean bean = gson.fromJson(json, AdsJsBean.class);
                        List<AdsJsBean.ResultBean> results = bean.getResult();
                        List<Relation> resultChats = new ArrayList<>();
                        List<Chat> chatList = new ArrayList<>();
                        if (results != null) {
                            for (int i = 0; i < results.size(); i++) {
                                Chat chat = new Chat();
                                chat.EOS_ADROLLING_CHAIN_ITEM_ID = results.get(i).getId().trim();
                                chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE = results.get(i).getBalance();
                                chat.EOS_ADROLLING_ITEM_CHAIN_OWNER = results.get(i).getOwner();
                                chat.m_LastName = results.get(i).getOwner();
                                String data = results.get(i).getData();
                                JSONObject object = new JSONObject(data);
                                chat.Title = object.optString("Title");
                                chat.Message = object.optString("Message");
                                chat.ExtraInfo = object.optString("ExtraInfo") + " #onChain=" + contractName;
                                chat.PageUrl = object.optString("PageUrl");
                                // Missing or non-numeric Points, Lat or Log fails the whole reply.
                                chat.Points = Long.parseLong(object.optString("Points"));
                                chat.FileUrl = object.optString("FileUrl");
                                chat.Lat = Double.parseDouble(object.optString("Lat"));
                                chat.Log = Double.parseDouble(object.optString("Log"));
                                resultChats.add(DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000));
                                chatList.add(chat);
                            }
                        }
                        // An empty result leaves the earlier cache entry untouched.
                        if (chatList.size() > 0) {
                            DaoCore.saveCacheItem(cacheKey, oldcache, resultChats, Long.valueOf(timer) * 1000);
                        }
                        callback.callback(true, chatList);
                        webViewDestroy(webView);
                    } catch (Exception e) {
                        callback.callback(false, null);
                        webViewDestroy(webView);

                    }
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    helper.cancel();
                    //error
                    callback.callback(false, null);
                }
                return true;
            }
        });
    }

    /**
     * @param contractName    contract model name
     * @param pvk             login account pvk
     * @param accountName     poster account name
     * @param scope_id        region id
     * @param promotion_level promotion region
     * @param item_data       ad data
     * @param balance         ad balance
     * @param share           points
     * @param lat             latitude
     * @param lon             longitude
     * @param callback        result callback
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void postAds(String contractName, String pvk, String accountName, String scope_id, String promotion_level, String item_data, String balance, Long share, Double lat, Double lon, final StateCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // share, lat and lon are inserted with String.valueOf, so a null one is passed as
                // the JavaScript literal null.
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").post(" + jsString(accountName) + "," + jsString(scope_id) + "," + jsString(promotion_level) + "," + jsString(item_data) + "," + jsString(balance) + "," + String.valueOf(share) + "," + String.valueOf(lat) + "," + String.valueOf(lon) + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').post('" + accountName + "','" + scope_id + "','" + promotion_level + "','" + item_data + "','" + balance + "'," + String.valueOf(share) + "," + String.valueOf(lat) + "," + String.valueOf(lon) + ")");
                webView.loadUrl(js);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //js信息
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String json = consoleMessage.message();
                    // Any reply containing "error" or "Error", even inside normal data, counts as
                    // failure. Every other LOG line counts as success.
                    if (json.contains("error") || json.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    // The WebView is destroyed after the first LOG reply, so any later console
                    // lines are not seen.
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * @param contractName contract model name
     * @param pvk          login account pvk
     * @param accountName  poster account name
     * @param itemId       adItemId
     * @param callback     result callback
     */

    @SuppressLint("SetJavaScriptEnabled")
    public static void favoriteAds(String contractName, String pvk, String accountName, String itemId, final StateCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").favorite(" + jsString(accountName) + "," + jsString(itemId) + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').favorite('" + accountName + "','" + itemId + "')");
                webView.loadUrl(js);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //js信息
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String json = consoleMessage.message();
                    // A plain substring check: any "error" or "Error" in the reply counts as
                    // failure.
                    if (json.contains("error") || json.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * @param contractName contract model name
     * @param pvk          login account pvk
     * @param accountName  poster account name
     * @param itemId       adItemId
     * @param callback     result callback
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void removeAds(String contractName, String pvk, String accountName, String itemId, final StateCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").remove(" + jsString(accountName) + "," + jsString(itemId) + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').remove('" + accountName + "','" + itemId + "')");
                webView.loadUrl(js);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //js信息
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String json = consoleMessage.message();
                    // Failure is detected by substring, as in postAds.
                    if (json.contains("error") || json.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * @param contractName contract model name
     * @param pvk          login account pvk
     * @param accountName  poster account name
     * @param itemId       adItemId
     * @param callback     result callback
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void unfavoriteAds(String contractName, String pvk, String accountName, String itemId, final StateCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").unfavorite(" + jsString(accountName) + "," + jsString(itemId) + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').unfavorite('" + accountName + "','" + itemId + "')");
                webView.loadUrl(js);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                //js信息
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String json = consoleMessage.message();
                    // Any "error" or "Error" text in the reply is taken as failure.
                    if (json.contains("error") || json.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

}
