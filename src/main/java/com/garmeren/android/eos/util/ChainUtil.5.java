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
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.StoryBean;
import com.garmeren.android.eos.bean.UserIDBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// WebView-based EOS chain calls (delete, cancel, account lookup, messaging and stories).
public class ChainUtil {
    private static Context context;

    private static String keyUrl = "file:///android_asset/www/index.html";

    private static String jsString(Object value) {
        return JSONObject.quote(value == null ? null : value.toString()).replace("%", "\\u0025");
    }

    private static String jsNumber(String value) {
        return value != null && value.matches("\\d+") ? value : jsString(value);
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void delete(final String accountName, String which, String who, String pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String fileUrl;
                if (accountName.contains("cybcontact") ){
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "',"
                            + jsString(pvk) + ").contact("
                            + jsString(accountName) + ").delete("
                            + jsString(which) + "," + jsString(who) + ")";
                }else {
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "',"
                            + jsString(pvk) + ").relation("
                            + jsString(accountName) + ").delete("
                            + jsString(which) + "," + jsString(who) + ")";
                }
                webView.loadUrl(fileUrl);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            callback.callback(false);
                            webViewDestroy(webView);
                        }
                    }
                });

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = cm.message();
                    if (msg.contains("error") || msg.contains("Error")){
                        callback.callback(false);
                    }else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void cancel(final String accountName, String which, String who, String pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String fileUrl;
                if (accountName.contains("cybcontact") ){
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "',"
                            + jsString(pvk) + ").contact("
                            + jsString(accountName) + ").cancel("
                            + jsString(which) + "," + jsString(who) + ")";
                }else {
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "',"
                            + jsString(pvk) + ").relation("
                            + jsString(accountName) + ").cancel("
                            + jsString(which) + "," + jsString(who) + ")";
                }
                webView.loadUrl(fileUrl);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            callback.callback(false);
                            webViewDestroy(webView);
                        }
                    }
                });

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = cm.message();
                    if (msg.contains("error") || msg.contains("Error")){
                        callback.callback(false);
                    }else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void getAccountID(final String accountName, final String eosAccount, final IDCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String fileUrl;
                if (!TextUtils.isEmpty(accountName) && accountName.contains("cybsocial")) {
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "')"
                            + ".social(" + jsString(accountName) + ").get_info("
                            + jsString(eosAccount) + ")";
                }else if (!TextUtils.isEmpty(accountName) && accountName.contains("cybcontact") ){
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "')"
                            + ".contact(" + jsString(accountName) + ").get_info("
                            + jsString(eosAccount) + ")";
                }else {
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "')"
                            + ".relation(" + jsString(accountName) + ").get_info("
                            + jsString(eosAccount) + ")";
                }
                webView.loadUrl(fileUrl);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String msg = cm.message();
                    if (msg.contains("error") || msg.contains("Error")) {
                        callback.callback(true, null, null);
                    } else {
                        UserIDBean userIDBean = new Gson().fromJson(msg, UserIDBean.class);
                        if (userIDBean.getResult() != null) {
                            String id = userIDBean.getResult().getID();
                            String name = userIDBean.getResult().getName();
                            if (Util.isLong(id)){
                                callback.callback(true, id, name);
                            }else {
                                callback.callback(true, "","");
                            }
                        } else {
                            callback.callback(true, "","");
                        }
                    }
                    webViewDestroy(webView);
                }else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    callback.callback(true, null, null);
                }
                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void sendMessage(final String accountName, String from, String to, String message, String pvk, final boolean isNormal, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String fileUrl;
                if (isNormal) {
                    if (to.contains(",")) {
                        String[] members = to.split(",");
                        JSONArray jsonArray = new JSONArray();
                        for (String s : members) {
                            jsonArray.put(s);
                        }
                        fileUrl = "javascript: EosSdk.use('" +
                                AppConfiguration.get().chainDomain
                                + "','" +
                                AppConfiguration.get().ChainID + "',"
                                + jsString(pvk) + ").relation("
                                + jsString(accountName) + ").send_group_message("
                                + jsString(from) + "," + jsonArray.toString().replace("%", "\\u0025") + "," + jsString(message) + ")";
                    } else {
                        fileUrl = "javascript: EosSdk.use('" +
                                AppConfiguration.get().chainDomain
                                + "','" +
                                AppConfiguration.get().ChainID + "',"
                                + jsString(pvk) + ").relation("
                                + jsString(accountName) + ").send_message("
                                + jsString(from) + "," + jsString(to) + "," + jsString(message) + ")";
                    }
                } else {
                    JSONArray jsonArray = new JSONArray();
                    if (to.contains(",")) {
                        String[] members = to.split(",");
                        for (String s : members) {
                            jsonArray.put(s);
                        }
                    } else {
                        jsonArray.put(to);
                    }
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "',"
                            + jsString(pvk) + ").messaging("
                            + jsString(accountName) + ").send_message("
                            + jsString(from) + "," + jsonArray.toString().replace("%", "\\u0025") + "," + jsString(message) + ")";
                }
                webView.loadUrl(fileUrl);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            callback.callback(false);
                            webViewDestroy(webView);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = cm.message();
                    if (msg.contains("error") || msg.contains("Error")){
                        callback.callback(false);
                    }else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void deleteMessage(final String accountName, String id, String from, final Double radius, CharSequence pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String fileUrl;
                if (accountName.contains("cybmessage")) {
                    if (radius == 5) {
                        fileUrl = "javascript: EosSdk.use('" +
                                AppConfiguration.get().chainDomain
                                + "','" +
                                AppConfiguration.get().ChainID + "',"
                                + jsString(pvk) + ").messaging("
                                + jsString(accountName) + ").delete_inbox("
                                + jsString(from) + "," + jsString(id) + ")";
                    } else {
                        fileUrl = "javascript: EosSdk.use('" +
                                AppConfiguration.get().chainDomain
                                + "','" +
                                AppConfiguration.get().ChainID + "',"
                                + jsString(pvk) + ").messaging("
                                + jsString(accountName) + ").delete_outbox("
                                + jsString(from) + "," + jsString(id) + ")";
                    }
                } else {
                    if (radius == 5) {
                        fileUrl = "javascript: EosSdk.use('" +
                                AppConfiguration.get().chainDomain
                                + "','" +
                                AppConfiguration.get().ChainID + "',"
                                + jsString(pvk) + ").relation("
                                + jsString(accountName) + ").delete_in_message("
                                + jsString(from) + "," + jsNumber(id) + ")";
                    } else {
                        fileUrl = "javascript: EosSdk.use('" +
                                AppConfiguration.get().chainDomain
                                + "','" +
                                AppConfiguration.get().ChainID + "',"
                                + jsString(pvk) + ").relation("
                                + jsString(accountName) + ").delete_out_message("
                                + jsString(from) + "," + jsNumber(id) + ")";
                    }
                }
                webView.loadUrl(fileUrl);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            callback.callback(false);
                            webViewDestroy(webView);
                        }
                    }
                });

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = cm.message();
                    if (msg.contains("error") || msg.contains("Error")){
                        callback.callback(false);
                    }else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static void sendStory(final String accountName, String sender, String message, String path, String pvk, final StateCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String fileUrl = "javascript: EosSdk.use('" +
                        AppConfiguration.get().chainDomain
                        + "','" +
                        AppConfiguration.get().ChainID + "',"
                        + jsString(pvk) + ").story("
                        + jsString(accountName) + ").post(" + jsString(sender) + ","
                        + jsString(message) + "," + jsString(path) + ")";
                webView.loadUrl(fileUrl);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String msg = cm.message();
                    if (msg.contains("error") || msg.contains("Error")){
                        callback.callback(false);
                    }else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }


    @SuppressLint("SetJavaScriptEnabled")
    private static void getStories(final String accountName, String from, final String nameList, final String pvk, final boolean force, final String timer, final String eosDomain, final int cybId, final Double type, final String style, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> values = NameValue.list();
        if (type == 10) {
            values.add(new NameValue("action", "get_stories" + nameList));
        }else if (type == 11) {
            values.add(new NameValue("action", "get_news" + nameList));
        }else if (type == 12) {
            values.add(new NameValue("action", "get_hots" + nameList));
        }else {
            values.add(new NameValue("action", "get_stories" + nameList));
        }
        values.add(new NameValue("radius", type));
        values.add(new NameValue("nameList", nameList));
        String key = getCacheKey(values);
        Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        // Load from chain when there is no valid cache (or a reload is forced); otherwise serve the cache.
        if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context))
                || force) {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            final Cache finalOldcache = oldcache;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "',"
                            + jsString(pvk) + ").story("
                            + jsString(accountName) + ").get_posts(" + nameList + ",1000)";
                    webView.loadUrl(fileUrl);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress() < 100) {
                                timeOutHelper.cancel();
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }
                        }
                    });

                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String msg = cm.message();
                        if (msg.startsWith("error:") || msg.contains("Error:")){
                            callback.callback(false, null);
                            webViewDestroy(webView);
                        }else {
                            try {
                                Gson gson = new Gson();
                                StoryBean storyBean = gson.fromJson(msg, StoryBean.class);
                                List<StoryBean.ResultBean> result = storyBean.getResult();
                                List<Relation> relations = new ArrayList<>();
                                List<Chat> newResult = new ArrayList<>();
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        Chat story = new Chat();
                                        story.ID = new BigInteger(result.get(i).getId()).longValue();
                                        story.m_LastName = result.get(i).getOwner();
                                        story.Title = result.get(i).getId();
                                        if (!TextUtils.isEmpty(result.get(i).getRefid()) && !"0".equals(result.get(i).getRefid())) {
                                            story.Address = result.get(i).getRefid();
                                        }
                                        story.FollowingID = Long.valueOf(String.valueOf(result.get(i).getChannelid()));
                                        if (TextUtils.isEmpty(style)) {
                                            story.ExtraInfo = "#onchain=" + accountName;
                                        } else {
                                            story.ExtraInfo = "#onchain=" + accountName + " #onChainStyle=" + style;
                                        }
                                        story.Type = 83;
                                        story.Radius = 7;
                                        String storyMessage = result.get(i).getMsg();
                                        if (!TextUtils.isEmpty(storyMessage)) {
                                            if (isJson(storyMessage)) {
                                                story.Message = storyMessage;
                                            } else {
                                                String objectUri = result.get(i).getUri();
                                                EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                                                if (!TextUtils.isEmpty(objectUri) && (objectUri.endsWith("jpg") || objectUri.endsWith("img"))) {
                                                    hotNewsBean.setImage_url(objectUri);
                                                } else if (!TextUtils.isEmpty(objectUri) && (objectUri.endsWith("m4a"))) {
                                                    hotNewsBean.setAudio_url(objectUri);
                                                } else if (!TextUtils.isEmpty(objectUri) && (objectUri.endsWith("mp4"))) {
                                                    hotNewsBean.setVideo_url(objectUri);
                                                }
                                                hotNewsBean.setDescription(storyMessage);
                                                story.Message = gson.toJson(hotNewsBean);
                                            }
                                        }

                                        relations.add(DaoCore.parseRelation(2, new Gson().toJson(story), Long.valueOf(timer) * 1000));
                                        newResult.add(story);
                                    }
                                }

                                if (newResult.size() > 0) {
                                    DaoCore.saveCacheItem(key, finalOldcache, relations, Long.valueOf(timer) * 1000);
                                }
                                callback.callback(true, newResult);
                                webViewDestroy(webView);
                            }catch (Exception e) {
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }
                        }
                    }else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;
                }
            });
        } else {
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Chat> storys = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : items) {
                storys.add(gson.fromJson(item.content, Chat.class));
            }
            callback.callback(true, storys);
        }
    }
}
