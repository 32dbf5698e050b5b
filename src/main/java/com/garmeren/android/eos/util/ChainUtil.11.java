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
import com.garmeren.android.eos.bean.ChatRoomMessage;
import com.garmeren.android.eos.bean.ConstellationBeen;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.StoryBean;
import com.garmeren.android.eos.bean.UsersBean;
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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class ChainUtil {

    static private String keyUrl = "file:///android_asset/www/index.html";
    static private Context context;

    static private String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // A Java char is a UTF-16 unit and never exceeds 0xFFFF, so the hex string is one
                // to four digits long. Padding it to four digits keeps the escape valid.
                // Characters outside the BMP come through as two surrogate escapes, which
                // JavaScript joins back into one character.
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Reads zodiac entries with the given symbol from the chain through a hidden WebView running
     * the bundled SDK page. The result is returned as Chat objects. A cached copy is used unless
     * it has expired or refresh is set. An expired copy is still used when there is no internet.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static private void getHoroscopeBySymbol(final String chainName, final String ownAccountName, final String ownChainUid,
                                            final String pvk, final boolean refresh, final String cybAccountID, final int symbol,
                                            int levelMin, Double distance, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("radius", distance));
        // The cache key is built only from the radius distance. Calls with different symbols or
        // chain names but the same distance therefore share one cache entry.
        String key = getCacheKey(param);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        // refresh always bypasses the cache, even when offline.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !refresh) {
            List<Item> list = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : list) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        } else {
            final WebView webView = new WebView(context);
            // The page load starts before the clients are attached. The load is asynchronous, so
            // the listeners attached below on this same call still receive its events.
            webView.loadUrl(keyUrl);


            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The script runs only after the SDK page has loaded, because EosSdk does not
                    // exist before that. Every string argument goes through escapeJs. The symbol
                    // is an int, so it is inserted without quotes.
                    String temp = "javascript: "
                            + "EosSdk.use('" + escapeJs(AppConfiguration.get().chainDomain) + "','" + escapeJs(AppConfiguration.get().ChainID) + "','" + escapeJs(pvk) + "').zodiac('" + escapeJs(chainName) + "').get_zodiac_by_symbol(" + symbol + ",1000)"
                            ;
                    webView.loadUrl(temp);
                }


                @Override
                public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // If the page has not reached full progress after 15 units of time, the
                    // WebView is torn down and the request reports failure. Results still depend
                    // on the later console message, so a successful page load with no reply never
                    // triggers this path.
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
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {//这里进行接收返回结果
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String str = consoleMessage.message();
                        // Only the prefix "error:" or the substring "Error:" counts as an error
                        // here. Any other text is treated as JSON and, if it fails to parse, ends
                        // up in the catch block.
                        if (!str.startsWith("error:") && !str.contains("Error:")) {
                            try {
                                Gson gson = new Gson();
                                ConstellationBeen bean = gson.fromJson(str, ConstellationBeen.class);
                                List<ConstellationBeen.ResultEntity> listData = bean.getResult();

                                List<Chat> chats = new ArrayList<>();
                                List<Relation> relationList = new ArrayList<>();
                                if (listData != null) {
                                    for (int i = 0; i < listData.size(); i++) {
                                        Chat chat = new Chat();
                                        chat.ID = Long.parseLong("" + listData.get(i).getId());
                                        // Zodiac entries are stored as Chat with Type 81. SubType
                                        // is the chain symbol shifted by 24, so symbol 3 becomes
                                        // SubType 27.
                                        chat.Type = 81;
                                        chat.SubType = listData.get(i).getSymbol() + 24;
                                        chat.Radius = listData.get(i).getLevel() + 0d;
                                        chat.ExtraInfo = "#gene=" + listData.get(i).getGene() + "#onchain=" + chainName;
                                        // getBirth must be a decimal string. Anything else throws
                                        // and reports failure for the whole list.
                                        chat.CreateTime = Long.parseLong(listData.get(i).getBirth());
                                        chat.m_LastName = listData.get(i).getOwner();
                                        String data = listData.get(i).getData();
                                        // Each entry's data field must be a JSON object. Its name
                                        // and description become the title and message, and a
                                        // missing key gives an empty string.
                                        JSONObject dataJSONObject = new JSONObject(data);
                                        chat.Title = dataJSONObject.optString("name");
                                        chat.Message = dataJSONObject.optString("description");
                                        // The third argument is the cybAccountID number times
                                        // 1000, for example 42 gives 42000. A non-numeric
                                        // cybAccountID throws here and fails the whole call.
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(cybAccountID) * 1000);
                                        relationList.add(relation);
                                        chats.add(chat);
                                    }
                                }
                                // The cache is written only when at least one entry came back. An
                                // empty result keeps any older cache.
                                if (chats.size() > 0)
                                    DaoCore.saveCacheItem(key, oldcache, relationList, Long.valueOf(cybAccountID) * 1000);

                                callback.callback(true, chats);
                                webViewDestroy(webView);
                            } catch (Exception e) {
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }
                        } else {
                            callback.callback(false, null);
                            webViewDestroy(webView);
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

    /**
     * Loads the latest story posts for a channel through the SDK page. Results are added to list 2
     * of the callback, filtered by type, and every post is cached for one minute under a key made
     * from ownAccountName. This method has no timeout, so if no console message arrives the
     * callback never fires.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static public void searchApi(String chainName, final String ownAccountName, final String chainKey, final String limitId, final int channelId, final String type, final CommandCallback callback) {
        final Gson gson = new Gson();
        final List<NameValue> param = NameValue.list();
        param.add(new NameValue("action", "searchApi"));
        param.add(new NameValue("nameList", ownAccountName));
        final String key = getCacheKey(param);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();

        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String temp = "javascript: "
                        + "EosSdk.use('" + escapeJs(AppConfiguration.get().chainDomain) + "','" + escapeJs(AppConfiguration.get().ChainID) + "','" + escapeJs(chainKey) + "').story('" + escapeJs(chainName) + "').get_latest_posts('" + escapeJs(limitId) + "'," + channelId + ")";
                webView.loadUrl(temp);
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {//这里进行接收返回结果
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String str = consoleMessage.message();
                    if (!str.startsWith("error:") && !str.contains("Error:")) {
                        try {
                            StoryBean bean = gson.fromJson(str, StoryBean.class);
                            List<StoryBean.ResultBean> resultBeen = bean.getResult();
                            String uri = "";
                            String msg = "";
                            List<Relation> relationList = new ArrayList<>();
                            if (resultBeen != null) {
                                for (int i = 0; i < resultBeen.size(); i++) {
                                    Chat chat = new Chat();
                                    // Post ids can exceed the long range. BigInteger.longValue
                                    // keeps only the low 64 bits, while Title keeps the full id
                                    // string.
                                    BigInteger bigInteger = new BigInteger(resultBeen.get(i).getId());
                                    chat.ID = bigInteger.longValue();
                                    chat.m_LastName = resultBeen.get(i).getOwner();
                                    chat.Title = resultBeen.get(i).getId();
                                    // A refid of "0" means there is no reference, so Address is
                                    // left unset.
                                    if (!TextUtils.isEmpty(resultBeen.get(i).getRefid()) && !resultBeen.get(i).getRefid().equals("0")) {
                                        chat.Address = resultBeen.get(i).getRefid();
                                    }
                                    chat.FollowingID = Long.valueOf(String.valueOf(resultBeen.get(i).getChannelid()));
                                    chat.ExtraInfo = "#" + "onchain=" + chainName;
                                    chat.Type = 83;
                                    chat.Radius = 7.0;
                                    msg = resultBeen.get(i).getMsg();
                                    if (!TextUtils.isEmpty(msg)) {
                                        // A message that is already JSON is stored as is. Plain
                                        // text is wrapped in an EosHotNewsBean, with the uri
                                        // placed in the image, audio or video slot based on its
                                        // file ending.
                                        if (isJson(msg)) {
                                            chat.Message = msg;
                                        } else {
                                            uri = resultBeen.get(i).getUri();
                                            EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                                            if (!TextUtils.isEmpty(uri) && (uri.endsWith("jpg") || uri.endsWith("img"))) {
                                                hotNewsBean.setImage_url(uri);
                                            } else if (!TextUtils.isEmpty(uri) && uri.endsWith("m4a")) {
                                                hotNewsBean.setAudio_url(uri);
                                            } else if (!TextUtils.isEmpty(uri) && uri.endsWith("mp4")) {
                                                hotNewsBean.setVideo_url(uri);
                                            }
                                            hotNewsBean.setDescription(msg);
                                            chat.Message = gson.toJson(hotNewsBean);
                                        }

                                    }
                                    // If msg is empty, chat.Message stays unset. Gson then returns
                                    // null for temp, and when a type filter is set the check below
                                    // throws. That throw fails the whole batch.
                                    EosHotNewsBean temp = gson.fromJson(chat.Message, EosHotNewsBean.class);
                                    // An empty type accepts every post. "localPhoto" and
                                    // "localVideo" accept only posts with an image or video URL.
                                    // Any other type adds nothing, but the post is still cached.
                                    if (TextUtils.isEmpty(type)) {
                                        callback.getList(2).add(chat);
                                    } else if (type.equals("localPhoto") && !TextUtils.isEmpty(temp.getImage_url())) {
                                        chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=33";
                                        callback.getList(2).add(chat);
                                    } else if (type.equals("localVideo") && !TextUtils.isEmpty(temp.getVideo_url())) {
                                        chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=33";
                                        callback.getList(2).add(chat);
                                    }
                                    // Every post is cached, including ones filtered out of the
                                    // callback list. A later searchLocalStory with the same
                                    // ownAccountName therefore returns all of them.
                                    Relation relation = DaoCore.parseRelation(2, gson.toJson(chat), 1 * 60000L);
                                    relationList.add(relation);
                                }
                            }

                            if (relationList.size() > 0)
                                DaoCore.saveCacheItem(key, oldcache, relationList, 1 * 60000L);

                            callback.ret = 1;
                            callback.callback();
                            webViewDestroy(webView);
                        } catch (Exception e) {
                            callback.ret = 0;
                            callback.callback();
                            webViewDestroy(webView);
                        }
                    } else {
                        callback.ret = 0;
                        callback.callback();
                        webViewDestroy(webView);
                    }
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    callback.ret = 0;
                    callback.callback();
                }
                return true;
            }
        });
    }


    /**
     * Transfers a zodiac item from ownAccountName to exchangeAccountName by calling the SDK.
     * Success is judged only by whether the console reply contains the word "error" or "Error".
     */
    @SuppressLint("SetJavaScriptEnabled")
    static public void transferHoroscope(final String ownAccountName, final String chainName, final String ownChainUid/*私钥*/, final String exchangeAccountName, final String exchangeOwnId, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String temp = "javascript: "
                        + "EosSdk.use('" + escapeJs(AppConfiguration.get().chainDomain) + "','" + escapeJs(AppConfiguration.get().ChainID) + "','" + escapeJs(ownChainUid) + "').zodiac('" + escapeJs(chainName) + "').transfer('" + escapeJs(ownAccountName) + "','" + escapeJs(exchangeAccountName) + "','" + escapeJs(exchangeOwnId) + "')"
                        ;
                webView.loadUrl(temp);
            }


            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            webViewDestroy(webView);
                            callback.callback(false);
                        }
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {//这里进行接收返回结果
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String str = consoleMessage.message();
                    // This check is looser than the read paths. Any occurrence of "error" in
                    // either case counts as failure, even with no colon.
                    if (str.contains("error") || str.contains("Error")) {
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
     * Searches users by keyword through the SDK and adds Event objects to list 0 of the callback.
     * Like searchApi, this has no timeout.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static public void searchUser(String chainName, String ownAccountName, String chainKey, String keyword, String type, final CommandCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // escape the keyword so it stays inside the JS string literal
                String safeKeyword = escapeJs(keyword);
                String temp = "javascript: "
                        + "EosSdk.use('" + escapeJs(AppConfiguration.get().chainDomain) + "','" + escapeJs(AppConfiguration.get().ChainID) + "','" + escapeJs(chainKey) + "').social('" + escapeJs(chainName) + "').search_user('" + safeKeyword + "')";
                webView.loadUrl(temp);
            }


            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {//这里进行接收返回结果
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String str = consoleMessage.message();
                    if (!str.startsWith("error:") && !str.contains("Error:")) {
                        try {
                            Gson gson = new Gson();
                            UsersBean bean = gson.fromJson(str, UsersBean.class);
                            List<UsersBean.ResultBean> resultBeen = bean.getResult();
                            if (resultBeen != null && resultBeen.size() > 0) {
                                for (UsersBean.ResultBean resultBean : resultBeen) {
                                    Event event = new Event();
                                    event.LastName = resultBean.getName();
                                    // Each result's uri must be a decimal account id. Otherwise
                                    // the catch block reports failure for every result.
                                    event.AccountID = Long.valueOf(resultBean.getUri());
                                    event.TransferInfo = "#onChain=" + resultBean.getReferredby();
                                    event.Radius = 101;
                                    callback.getList(0).add(event);
                                }
                            }
                            callback.ret = 1;
                            callback.callback();
                            webViewDestroy(webView);
                        } catch (Exception e) {
                            callback.ret = 0;
                            callback.callback();
                            webViewDestroy(webView);
                        }
                    } else {
                        callback.ret = 0;
                        callback.callback();
                        webViewDestroy(webView);
                    }
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    callback.ret = 0;
                    callback.callback();
                }
                return true;
            }
        });
    }

    /**
     * Returns only the stories cached by searchApi for ownAccountName. It never contacts the
     * chain, and it reports ret = 1 even when there is no usable cache, in which case list 2 is
     * simply not filled.
     */
    static public void searchLocalStory(String ownAccountName, final CommandCallback callback) {
        Gson gson = new Gson();
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("action", "searchApi"));
        param.add(new NameValue("nameList", ownAccountName));
        String key = getCacheKey(param);
        Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context))) {
            List<Item> list = DaoCore.getCacheItem(oldcache, null);
            for (Item item : list) {
                Entry entry = gson.fromJson(item.content, Chat.class);
                callback.getList(2).add(entry);
            }
            callback.ret = 1;
            callback.callback();
        } else {
            callback.ret = 1;
            callback.callback();
        }

    }

    /**
     * Reads cached Chat items stored under radius 103. chainName is not used. Like
     * searchLocalStory, it reports success whether or not anything was found.
     */
    static public void searchlocalConstellation(String chainName, CommandCallback callback) {
        Gson gson = new Gson();
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("radius", Integer.valueOf(103)));
        String key = getCacheKey(param);

        Cache cache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        if ((cache != null && (cache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)))) {
            List<Item> list = DaoCore.getCacheItem(cache, null);
            for (Item item : list) {
                Entry entry = gson.fromJson(item.content, Chat.class);
                callback.getList(2).add(entry);
            }
            callback.ret = 1;
            callback.callback();
        } else {
            callback.ret = 1;
            callback.callback();
        }
    }


    /**
     * Fetches the messages in a chat room and returns them as Chat objects. On timeout, failure is
     * reported but the WebView is not destroyed. A reply that arrives later can therefore call the
     * callback a second time.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static public void getChatMessageList(String chainName, final String cybAccountName, final String cybAccountId, final String cybUId, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String temp = "javascript: "
                        + "EosSdk.use('" + escapeJs(AppConfiguration.get().chainDomain) + "','" + escapeJs(AppConfiguration.get().ChainID) + "','" + escapeJs(cybUId) + "').chat('" + escapeJs(chainName) + "').get_room_messages('" + escapeJs(cybAccountName) + "','" + escapeJs(cybAccountId) + "')";
                webView.loadUrl(temp);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            callback.callback(false, null);
                        }
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {//这里进行接收返回结果
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String str = consoleMessage.message();
                    if ((str.contains("error") || str.contains("Error"))) {
                        callback.callback(false, null);
                    } else {
                        // Unlike the other readers, this parse is not in a try block. Malformed
                        // JSON or a non-numeric ctime throws out of the console handler before the
                        // WebView is destroyed.
                        ChatRoomMessage chatRoomMessage = new Gson().fromJson(str, ChatRoomMessage.class);
                        List<ChatRoomMessage.ResultBean> list = chatRoomMessage.getResult();
                        List<Chat> objectList = new ArrayList<>();
                        if (list != null && list.size() > 0) {
                            for (ChatRoomMessage.ResultBean resultBean : list) {
                                Chat chat = new Chat();
                                chat.Title = resultBean.getId();
                                chat.m_LastName = resultBean.getFrom();
                                chat.Message = resultBean.getMsg();
                                chat.CreateTime = Long.parseLong(resultBean.getCtime() + "");
                                objectList.add(chat);
                            }
                        }
                        callback.callback(true, objectList);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false, null);
                }
                return true;
            }
        });
    }

    /**
     * Posts a message to a chat room. The message text goes through escapeJs, so quotes and line
     * breaks cannot end the JavaScript string. Success and failure follow the same word check as
     * transferHoroscope.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static public void sendChatComment(String chainName, final String cybAccountName, final String cybAccountId, final String message, final String cybUId, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // escape the message so it stays inside the JS string literal
                String safeMessage = escapeJs(message);
                String temp = "javascript: "
                        + "EosSdk.use('" + escapeJs(AppConfiguration.get().chainDomain) + "','" + escapeJs(AppConfiguration.get().ChainID) + "','" + escapeJs(cybUId) + "').chat('" + escapeJs(chainName) + "').send('" + escapeJs(cybAccountName) + "','" + escapeJs(cybAccountId) + "','" + safeMessage + "')"
                        ;
                webView.loadUrl(temp);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            callback.callback(false);
                        }
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {//这里进行接收返回结果
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String str = consoleMessage.message();
                    if ((str.contains("error") || str.contains("Error"))) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                }
                return true;
            }
        });
    }
}
