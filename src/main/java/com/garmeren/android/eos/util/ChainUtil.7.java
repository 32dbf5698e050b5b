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
import com.garmeren.android.eos.bean.FollowStateBean;
import com.garmeren.android.eos.bean.OriginalStoryBean;
import com.garmeren.android.eos.bean.StoryBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class ChainUtil {
    private static Context context;
    private static String keyUrl = "file:///android_asset/www/index.html";
    /**
     * 通过webview加载url获取评论列表
     * 缓存未过期（或无网络）且不强制加载时直接返回缓存
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getComments(String contract_name, String id, final boolean forceLoad, final String timestamp, final int limit, final ChainListCallback chainListCallback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();

        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "get_comments"));
        nameValues.add(new NameValue("id", id));
        nameValues.add(new NameValue("contractName", contract_name));
        nameValues.add(new NameValue("limit", limit));
        // The limit is part of the key, so the same id fetched with a different limit is cached as
        // a separate entry.
        final String cacheKey = getCacheKey(nameValues);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // The cache is used when the entry has not expired, or when there is no network even if it
        // has. forceLoad always bypasses it. With no cached entry the WebView path always runs.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !forceLoad) {
            List<Item> list = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : list) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            // On a cache hit the callback runs synchronously on the caller's thread, before
            // getComments returns. On the WebView path it runs later.
            chainListCallback.callback(true, chatList);
        } else {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String jsCommand = "javascript: EosSdk.use('" + jsString(AppConfiguration.get().chainDomain) + "','" + jsString(AppConfiguration.get().ChainID) + "','" + jsString(id) + "').story('" + jsString(contract_name) + "').get_posts_by_ref('" + jsString(id) + "'," + limit + ")";
                    webView.loadUrl(jsCommand);

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The timeout is armed each time a page starts, and that includes the
                    // javascript: load issued from onPageFinished. It reports failure only if the
                    // page is still under 100% progress when it fires. A page that has loaded but
                    // never logs a result does not trigger it.
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress() < 100) {
                                timeOutHelper.cancel();
                                chainListCallback.callback(false, null);
                                webViewDestroy(webView);
                            }
                        }
                    });
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // The page script returns its result through console.log, so a LOG message is
                    // treated as the one reply. Any text containing "error" or "Error" counts as a
                    // failure, and anything else must parse as JSON for StoryBean.
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String msg = consoleMessage.message();
                        if (msg.contains("error") || msg.contains("Error")) {
                            chainListCallback.callback(false, null);
                        } else {
                            Gson gson = new Gson();
                            StoryBean storyBean = gson.fromJson(msg, StoryBean.class);
                            List<StoryBean.ResultBean> result = storyBean.getResult();
                            List<Relation> relations = new ArrayList<>();
                            List<Chat> chats = new ArrayList<>();
                            if (result != null) {
                                for (int i = 0; i < result.size(); i++) {
                                    Chat chat = new Chat();
                                    // BigInteger.longValue keeps only the low 64 bits, so a
                                    // channel id above Long.MAX_VALUE wraps instead of throwing.
                                    // Line 112, by contrast, parses the same value with
                                    // Long.valueOf, which throws on overflow.
                                    chat.ID = new BigInteger(String.valueOf(result.get(i).getChannelid())).longValue();

                                    chat.m_LastName = result.get(i).getOwner();
                                    chat.Title = result.get(i).getId();
                                    chat.FollowingID = Long.valueOf(String.valueOf(result.get(i).getChannelid()));
                                    if (!TextUtils.isEmpty(result.get(i).getRefid())) {
                                        // An empty refid leaves ReferenceID at its default.
                                        chat.ReferenceID = new BigInteger(String.valueOf(result.get(i).getRefid())).longValue();
                                    }
                                    chat.ExtraInfo = "#onchain=" + contract_name;
                                    chat.Type = 84;
                                    String message = result.get(i).getMsg();
                                    if (TextUtils.isEmpty(result.get(i).getMsg())) {
                                        chat.Message = "";
                                    } else {
                                        // A msg that is already a JSON object is stored as is.
                                        // Plain text is wrapped in an EosHotNewsBean, with the uri
                                        // routed by its suffix.
                                        if (isJson(message)) {
                                            chat.Message = result.get(i).getMsg();
                                        } else {

                                            String uri = result.get(i).getUri();
                                            EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                                            // Suffixes are checked in order: jpg or img gives an
                                            // image, then mp4 gives a video, then m4a gives audio.
                                            // Any other uri is dropped and only the description is
                                            // kept.
                                            if (!TextUtils.isEmpty(uri) && (uri.endsWith("jpg") || result.get(i).getUri().endsWith("img"))) {
                                                eosHotNewsBean.setImage_url(uri);
                                            } else if (!TextUtils.isEmpty(uri) && result.get(i).getUri().endsWith("mp4")) {
                                                eosHotNewsBean.setVideo_url(uri);
                                            } else if (!TextUtils.isEmpty(result.get(i).getUri()) && result.get(i).getUri().endsWith("m4a")) {
                                                eosHotNewsBean.setAudio_url(uri);
                                            }
                                            eosHotNewsBean.setDescription(message);
                                            String json = gson.toJson(eosHotNewsBean);
                                            chat.Message = json;
                                        }
                                    }
                                    // The timestamp argument is in seconds and is multiplied into
                                    // milliseconds, so 1700000000 becomes 1700000000000. A
                                    // non-numeric timestamp throws NumberFormatException here.
                                    Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timestamp) * 1000);
                                    relations.add(relation);

                                    chats.add(chat);
                                }
                            }
                            // The cache is written only when at least one post came back, so an
                            // empty reply never replaces an older cached list.
                            if(chats.size()>0){
                                DaoCore.saveCacheItem(cacheKey,oldcache,relations, Long.valueOf(timestamp) * 1000);
                            }
                            chainListCallback.callback(true, chats);
                        }
                        // The WebView is destroyed after every LOG reply, whether it succeeded or
                        // failed, so each call gets at most one result from the page.
                        webViewDestroy(webView);
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        chainListCallback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    // Returning true marks every console message as handled, so it is not also
                    // written to the default log.
                    return true;
                }
            });
        }

    }

    /**
     * 获取缓存的key
     */
    public static String getCacheKey(List<NameValue> params) {
        StringBuffer stringBuffer = new StringBuffer();
        if (params != null && params.size() > 0) {
            try {
                for (NameValue nameValue : params) {
                    if (null == nameValue.value) {
                        continue;
                    }
                    stringBuffer.append("&");
                    stringBuffer.append(nameValue.name);
                    stringBuffer.append("=");
                    stringBuffer.append(URLEncoder.encode(nameValue.value.toString(), "UTF-8"));
                }
            } catch (Exception e) {
                return null;
            }
        } else
            return "";

        return stringBuffer.toString();
    }

    /**
     * 查看账户1是否Following了帐号2
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void isFollowing(String contract_name, String account1, String pvk, String account2, final StateCallback stateCallback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsCommand = "javascript: EosSdk.use('" + jsString(AppConfiguration.get().chainDomain) + "','" + jsString(AppConfiguration.get().ChainID) + "','" + jsString(pvk) + "').social('" + jsString(contract_name) + "').is_following('" + jsString(account1) + "','" + jsString(account2) + "')";
                webView.loadUrl(jsCommand);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            stateCallback.callback(false);
                            webViewDestroy(webView);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only LOG messages are handled here. An ERROR-level message neither reports a
                // result nor cancels the timeout.
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = consoleMessage.message();
                    if (msg.contains("error") || msg.contains("Error")) {
                        stateCallback.callback(false);
                    } else {
                        Gson gson = new Gson();
                        FollowStateBean followStateBean = gson.fromJson(msg, FollowStateBean.class);
                        // The state comes from FollowStateBean.isResult() on the JSON that the
                        // script logged.
                        stateCallback.callback(followStateBean.isResult());
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * 通过 is_follower 查询两个账户的关注状态
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void isFollower(String contract_name, String account1, String pvk, String account2, final StateCallback stateCallback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsCommand = "javascript: EosSdk.use('" + jsString(AppConfiguration.get().chainDomain) + "','" + jsString(AppConfiguration.get().ChainID) + "','" + jsString(pvk) + "').social('" + jsString(contract_name) + "').is_follower('" + jsString(account1) + "','" + jsString(account2) + "')";
                webView.loadUrl(jsCommand);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            stateCallback.callback(false);
                            webViewDestroy(webView);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = consoleMessage.message();
                    if (msg.contains("error") || msg.contains("Error")) {
                        stateCallback.callback(false);
                    } else {
                        Gson gson = new Gson();
                        FollowStateBean followStateBean = gson.fromJson(msg, FollowStateBean.class);
                        stateCallback.callback(followStateBean.isResult());
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * escape a value for use inside a single-quoted JavaScript string literal
     */
    private static String jsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                // The cast is applied to one UTF-16 unit at a time, so a character outside the BMP
                // comes out as two escapes, one per surrogate. JavaScript joins them back into the
                // same character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * judge whether String is json
     */
    public static boolean isJson(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void getStoryItem(String contract_name, String account, String id, String pvk, final ChainListCallback chainListCallback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsCommand = "javascript:EosSdk.use('" + jsString(AppConfiguration.get().chainDomain) + "','" + jsString(AppConfiguration.get().ChainID) + "','" + jsString(pvk) + "').story('" + jsString(contract_name) + "').get_post('" + jsString(id) + "')";
                webView.loadUrl(jsCommand);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            chainListCallback.callback(false, null);
                            webViewDestroy(webView);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = consoleMessage.message();
                    if (msg.contains("error") || msg.contains("Error")) {
                        chainListCallback.callback(false, null);
                    } else {
                        Gson gson = new Gson();
                        List<Chat> chats = new ArrayList<>();
                        OriginalStoryBean originalStoryBean = gson.fromJson(msg, OriginalStoryBean.class);
                        OriginalStoryBean.ResultBean result = originalStoryBean.getResult();
                        if (result != null) {
                            Chat chat = new Chat();
                            // BigInteger.longValue truncates an id larger than 64 bits to its low
                            // bits. The full id string is also kept in Title.
                            chat.ID = new BigInteger(String.valueOf(result.getId())).longValue();
                            chat.m_LastName = result.getOwner();
                            chat.Title = result.getId();
                            // A refid of "0" is treated the same as having no reference, so
                            // Address stays unset.
                            if (!TextUtils.isEmpty(result.getRefid()) && !result.getRefid().equals("0")) {
                                chat.Address = result.getRefid();
                            }

                            chat.FollowingID = Long.valueOf(String.valueOf(result.getChannelid()));
                            chat.ExtraInfo = "#onchain=" + contract_name;
                            chat.Type = 83;
                            chat.Radius = 7.0;
                            String message = result.getMsg();
                            // An empty msg leaves Message unset here, whereas getComments sets it
                            // to "".
                            if (!TextUtils.isEmpty(message)) {
                                if (isJson(message)) {
                                    chat.Message = message;
                                } else {
                                    String image = result.getUri();
                                    EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                                    // The order differs from getComments: after jpg or img, m4a is
                                    // tested before mp4. Because the suffixes are distinct, the
                                    // result is the same.
                                    if (!TextUtils.isEmpty(image) && (image.endsWith("jpg") || image.endsWith("img"))) {
                                        eosHotNewsBean.setImage_url(image);
                                    } else if (!TextUtils.isEmpty(image) && image.endsWith("m4a")) {
                                        eosHotNewsBean.setAudio_url(image);
                                    } else if (!TextUtils.isEmpty(image) && image.endsWith("mp4")) {
                                        eosHotNewsBean.setVideo_url(image);
                                    }
                                    eosHotNewsBean.setDescription(message);
                                    String json = gson.toJson(eosHotNewsBean);
                                    chat.Message = json;
                                }
                            }

                            chats.add(chat);
                        }
                        chainListCallback.callback(true, chats);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    chainListCallback.callback(false, null);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * 删除帖子
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void deleteStory(String contract_name, String account, String id, String pvk, final StateCallback stateCallback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsCommand = "javascript: EosSdk.use('" + jsString(AppConfiguration.get().chainDomain) + "','" + jsString(AppConfiguration.get().ChainID) + "','" + jsString(pvk) + "').story('" + jsString(contract_name) + "').delete('" + jsString(account) + "','" + jsString(id) + "')";
                webView.loadUrl(jsCommand);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            stateCallback.callback(false);
                            webViewDestroy(webView);
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = consoleMessage.message();
                    if (msg.contains("error") || msg.contains("Error")) {
                        stateCallback.callback(false);
                    } else {
                        // The reply body is not parsed, so any non-error log line is taken to mean
                        // the delete succeeded.
                        stateCallback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

}
