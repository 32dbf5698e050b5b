package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.ContactBean;
import com.garmeren.android.eos.bean.FollowMessageInBean;
import com.garmeren.android.eos.bean.FollowMessageOutBean;
import com.garmeren.android.eos.bean.FriendsBean;
import com.garmeren.android.eos.bean.MessageInBean;
import com.garmeren.android.eos.bean.MessageInItemBean;
import com.garmeren.android.eos.bean.MessageOutBean;
import com.garmeren.android.eos.bean.MessageOutItemBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;

/*
 * Loads the chain's inbox, outbox, contact and friend lists through a hidden web view and
 * turns the returned console output into chat and relation records.
 */
public class ChainUtil {
    /**
     * Set elsewhere before any loader runs. Every loader builds its WebView from it, and getInBox,
     * getContacts and getFriends also pass it to the connectivity check.
     */
    private static Context context;
    /**
     * Local page that every loader opens first. Its onPageFinished is the only place the SDK call
     * is sent, so the SDK must be defined by this page.
     */
    private static String keyUrl = "file:///android_asset/www/index.html";

    /**
     * Encodes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String jsArg(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' || c == '@' || c == ' ') {
                sb.append(c);
            } else {
                // Four hex digits cover any Java char. Surrogate pairs become two escapes, which
                // JavaScript joins back into one character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * 获取发件箱
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getOutBox(final String accountName,
                                 final String contractName,
                                 final String pvk,
                                 final Double radius,
                                 final Integer rank,
                                 final boolean onlyCache, final String timer,final String timeBound, final int limit,
                                 final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);

        /**
         * 接口回调，等页面加载完成才执行 js代码。
         */
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsString;
                // "cybmessage" contracts use the messaging API, which takes the private key, a
                // time bound and a limit. Any other contract name goes to the relation API, which
                // takes only the account.
                if (contractName.contains("cybmessage")) {
                    // A timeBound of "0" is sent as "-1". The limit is added as a bare number, so
                    // it needs no escaping.
                    jsString = "javascript: EosSdk.use('" + jsArg(AppConfiguration.get().chainDomain) + "','" + jsArg(AppConfiguration.get().ChainID) + "','" + jsArg(pvk) + "').messaging('" + jsArg(contractName) + "')."
                            + "get_outbox('" + jsArg(accountName) + "','" + jsArg(timeBound.equals("0") ? "-1" : timeBound) + "',"+limit+")";
                } else {
                    jsString = "javascript: EosSdk.use('" + jsArg(AppConfiguration.get().chainDomain) + "','" + jsArg(AppConfiguration.get().ChainID) + "').relation('" + jsArg(contractName) + "')."
                            + "get_outbox('" + jsArg(accountName) + "')";
                }
                webView.loadUrl(jsString);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The 15 is passed to TimeOutHelper.setTimeOut and armed when the page starts
                // loading. It reports failure only if the page has not finished loading by then.
                // Once a console message arrives, the timer is cancelled.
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
            public boolean onConsoleMessage(final ConsoleMessage message) {

                // Every LOG message is taken as the SDK's reply and parsed, so other console.log
                // output on the page would be read as a result too. The first LOG message destroys
                // the view afterwards.
                if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String str = message.message();

                    // Any reply whose text contains "error" or "Error" anywhere counts as a
                    // failure, even inside otherwise valid data.
                    if (str.contains("error") || str.contains("Error")) {
                        callback.callback(false, null);
                    } else {
                        Gson gson = new Gson();
                        List<Chat> chatList = new ArrayList<>();
                        if (!contractName.contains("cybmessage")) {
                            MessageOutBean messageOutBean = gson.fromJson(str, MessageOutBean.class);
                            MessageOutBean.ResultBean result = messageOutBean.getResult();
                            if (result != null) {
                                // For relation contracts the sent messages come back as a nested
                                // JSON string, so they need a second parse into a list.
                                List<MessageOutItemBean> sendmsgs = gson.fromJson(result.getSendmsgs(), new
                                        TypeToken<List<MessageOutItemBean>>() {
                                        }.getType());
                                for (MessageOutItemBean itemBean : sendmsgs) {
                                    Chat chat = new Chat();
                                    chat.m_LastName = itemBean.getTo();
                                    chat.SubType = rank;
                                    chat.Message = itemBean.getMsg();
                                    // Every record built here and in the other loaders uses Type
                                    // 83.
                                    chat.Type = 83;
                                    chat.t_Spell = SpellUtil.getSpells(itemBean.getTo());
                                    chat.Title = accountName;
                                    chat.Radius = radius;
                                    chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                    // ExtraInfo holds the contract name and the message id in the
                                    // form "#onchain=<contract> #id=<id>".
                                    chat.ExtraInfo = "#onchain=" + contractName + " #id=" + itemBean.getId();
                                    chatList.add(chat);
                                }
                            }
                        } else {
                            FollowMessageOutBean messageOutBean = gson.fromJson(str, FollowMessageOutBean.class);
                            List<FollowMessageOutBean.ResultBean> result = messageOutBean.getResult();
                            // An empty or missing result still reports success with an empty list.
                            if (result != null && result.size() > 0) {
                                for (FollowMessageOutBean.ResultBean itemBean : result) {
                                    Chat chat = new Chat();
                                    // The recipients here form a list, joined into one name by the
                                    // bean's listToString.
                                    chat.m_LastName = itemBean.listToString(itemBean.getTo());
                                    chat.SubType = rank;
                                    chat.Message = itemBean.getMsgs();
                                    chat.Type = 83;
                                    chat.t_Spell = SpellUtil.getSpells(itemBean.getMsgs());
                                    chat.Title = accountName;
                                    chat.Radius = radius;
                                    chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                    chat.ExtraInfo = "#onchain=" + contractName + " #id=" + itemBean.getMsgid();
                                    chatList.add(chat);
                                }
                            }
                        }
                        callback.callback(true, chatList);
                    }
                    webViewDestroy(webView);
                } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false, null);
                }
                return true;
            }
        });
    }



    /**
     * 获取收件箱
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getInBox(final String accountName,
                                final String contractName,
                                final String pvk,
                                final Double radius,
                                final Integer rank,
                                final boolean onlyCache, final String timer,final String timeBound, final int limit,
                                final ChainListCallback callback) {
        // The action name and these arguments are what getCacheKey turns into the cache key.
        // Changing any of them points the lookup at a different cache entry.
        List<NameValue> nameValues =  NameValue.list();
        nameValues.add(new NameValue("action", "get_inbox"));
        nameValues.add(new NameValue("accountName", accountName));
        nameValues.add(new NameValue("contractName", contractName));
        nameValues.add(new NameValue("rank", rank));
        nameValues.add(new NameValue("radius", radius));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        // Cached chats are returned if the entry has not expired or the device is offline. With
        // onlyCache set to true this branch is always skipped, so the chain is queried.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !onlyCache) {
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chats = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : items) {
                // Each cached item holds a Chat serialized with Gson, matching what parseRelation
                // received when the entry was saved.
                chats.add(gson.fromJson(item.content, Chat.class));
            }
            callback.callback(true, chats);
        } else {
            final TimeOutHelper timeOutHelper = new TimeOutHelper();
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String jsString;
                    if (contractName.contains("cybmessage")) {
                        jsString = "javascript: EosSdk.use('" + jsArg(AppConfiguration.get().chainDomain) + "','" + jsArg(AppConfiguration.get().ChainID) + "','" + jsArg(pvk) + "').messaging('" + jsArg(contractName) + "')."
                                + "get_inbox('" + jsArg(accountName) + "','" + jsArg(timeBound.equals("0") ? "-1" : timeBound) + "'," + limit + ")";
                    } else {
                        jsString = "javascript: EosSdk.use('" + jsArg(AppConfiguration.get().chainDomain) + "','" + jsArg(AppConfiguration.get().ChainID) + "').relation('" + jsArg(contractName) + "')."
                                + "get_inbox('" + jsArg(accountName) + "')";
                    }
                    webView.loadUrl(jsString);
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
                public boolean onConsoleMessage(final ConsoleMessage message) {

                    if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String str = message.message();
                        if (str.contains("error") || str.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            Gson gson = new Gson();
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            if (!contractName.contains("cybmessage")) {
                                MessageInBean messageInBean = gson.fromJson(str, MessageInBean.class);
                                MessageInBean.ResultBean result = messageInBean.getResult();
                                if (result != null) {
                                    List<MessageInItemBean> sendmsgs = gson.fromJson(result.getReceivemsgs(), new
                                            TypeToken<List<MessageInItemBean>>() {
                                            }.getType());
                                    for (MessageInItemBean itemBean : sendmsgs) {
                                        Chat chat = new Chat();
                                        chat.m_LastName = itemBean.getFrom();
                                        chat.SubType = rank;
                                        chat.Message = itemBean.getMsg();
                                        chat.Type = 83;
                                        chat.t_Spell = SpellUtil.getSpells(itemBean.getFrom());
                                        chat.Title = accountName;
                                        chat.Radius = radius;
                                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                        chat.ExtraInfo = "#onchain=" + contractName + " #id=" + itemBean.getId();
                                        // The timer string is multiplied by 10,000 for the
                                        // relation and for the cache save. For example, "6" gives
                                        // 60000. A timer that is not a number makes Long.valueOf
                                        // throw NumberFormatException.
                                        relations.add(DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
                                        chatList.add(chat);
                                    }
                                }
                            } else {
                                FollowMessageInBean messageInBean = gson.fromJson(str, FollowMessageInBean.class);
                                List<FollowMessageInBean.ResultBean> result = messageInBean.getResult();
                                if (result != null && result.size() > 0) {
                                    for (FollowMessageInBean.ResultBean itemBean : result) {
                                        Chat chat = new Chat();
                                        chat.m_LastName = itemBean.getFrom();
                                        chat.SubType = rank;
                                        chat.Message = itemBean.getMsgs();
                                        chat.Type = 83;
                                        chat.t_Spell = SpellUtil.getSpells(itemBean.getFrom());
                                        chat.Title = accountName;
                                        chat.Radius = radius;
                                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                        chat.ExtraInfo = "#onchain=" + contractName + " #id=" + itemBean.getMsgid();
                                        relations.add(DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
                                        chatList.add(chat);
                                    }
                                }
                            }
                            // Saves under the key computed before the fetch, with oldcache passed
                            // in, even when the list is empty. An empty reply is therefore cached
                            // too.
                            DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);

                    } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;
                }
            });
        }
    }


    /**
     * 获取联系人列表
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getContacts(final String AccountName,
                                   final String contractName,
                                   final Integer rank,
                                   final Double radius,
                                   final boolean onlyCache, final String timer,
                                   final ChainListCallback callback) {
        List<NameValue> nameValues =  NameValue.list();
        nameValues.add(new NameValue("action", "get_confirmed"));
        nameValues.add(new NameValue("accountName", AccountName));
        nameValues.add(new NameValue("contractName", contractName));
        nameValues.add(new NameValue("radius", radius));
        nameValues.add(new NameValue("rank", rank));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !onlyCache) {
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chats = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : items) {
                chats.add(gson.fromJson(item.content, Chat.class));
            }
            callback.callback(true, chats);
        } else {

            final TimeOutHelper timeOutHelper = new TimeOutHelper();
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String jsString;
                    // "cybcontact" contracts use the contact API, and all others use the relation
                    // API. Both call get_confirmed with the account.
                    if (contractName.contains("cybcontact")) {
                        jsString = "javascript: EosSdk.use('" + jsArg(AppConfiguration.get().chainDomain) + "','" + jsArg(AppConfiguration.get().ChainID) + "').contact('" + jsArg(contractName) + "')."
                                + "get_confirmed('" + jsArg(AccountName) + "')";
                    } else {
                        jsString = "javascript: EosSdk.use('" + jsArg(AppConfiguration.get().chainDomain) + "','" + jsArg(AppConfiguration.get().ChainID) + "').relation('" + jsArg(contractName) + "')."
                                + "get_confirmed('" + jsArg(AccountName) + "')";
                    }
                    webView.loadUrl(jsString);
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
                                // Unlike the inbox and outbox timeouts, this one also destroys the
                                // view.
                                webViewDestroy(webView);
                            }
                        }
                    });
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(final ConsoleMessage message) {

                    if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String str = message.message();
                        // Same substring rule as the other loaders, so a contact name containing
                        // "error" or "Error" fails the whole load.
                        if (str.contains("error") || str.contains("Error") ) {
                            callback.callback(false, null);
                        } else {
                            Gson gson = new Gson();
                            ContactBean contactBean = gson.fromJson(str, ContactBean.class);
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            if (contactBean.getResult() != null) {
                                if (contactBean.getResult().getConfirms() != null) {
                                    List<String> confirms = contactBean.getResult().getConfirms();
                                    for (int i = 0; i < confirms.size(); i++) {
                                        Chat chat = new Chat();
                                        chat.m_LastName = confirms.get(i);
                                        chat.SubType = rank;
                                        chat.Type = 83;
                                        chat.Radius = radius;
                                        // 联系人使用负数ID
                                        chat.ID = -Long.valueOf(String.valueOf(i));
                                        chat.t_Spell = SpellUtil.getSpells(confirms.get(i));
                                        chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        // Message holds the owning account name, not message text,
                                        // for both contacts and friends.
                                        chat.Message = AccountName;
                                        // Every contact and friend record gets the same PhotoID of
                                        // 3.
                                        chat.PhotoID = 3L;
                                        relations.add(DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
                                        chatList.add(chat);
                                    }
                                }
                            }

                            DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);
                    } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }

                    return true;
                }
            });
        }

    }

    /**
     * 获取朋友列表
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getFriends(final String AccountName,
                                  final String contractName,
                                  final Integer rank,
                                  final boolean onlyCache, final String timer,
                                  final ChainListCallback callback) {
        List<NameValue> nameValues =  NameValue.list();
        nameValues.add(new NameValue("action", "get_friends"));
        nameValues.add(new NameValue("accountName", AccountName));
        nameValues.add(new NameValue("contractName", contractName));
        nameValues.add(new NameValue("rank", rank));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !onlyCache) {
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chats = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : items) {
                chats.add(gson.fromJson(item.content, Chat.class));
            }
            callback.callback(true, chats);
        } else {

            final TimeOutHelper timeOutHelper = new TimeOutHelper();
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Always uses the social API, whatever the contract name is.
                    String jsString = "javascript: EosSdk.use('" + jsArg(AppConfiguration.get().chainDomain) + "','" + jsArg(AppConfiguration.get().ChainID) + "').social('" + jsArg(contractName) + "')." + "get_friends('" + jsArg(AccountName) + "')";
                    webView.loadUrl(jsString);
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
                                webViewDestroy(webView);
                            }
                        }
                    });
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(final ConsoleMessage message) {

                    if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String str = message.message();
                        if (str.contains("error") || str.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            Gson gson = new Gson();
                            FriendsBean friendsBean = gson.fromJson(str, FriendsBean.class);
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            // The size check only decides whether the loop runs. An empty friend
                            // list is still saved to the cache and reported as success.
                            if (friendsBean.getResult() != null) {
                                if (friendsBean.getResult() != null && friendsBean.getResult().size() > 0) {
                                    List<String> friends = friendsBean.getResult();
                                    for (String f : friends) {
                                        Chat chat = new Chat();
                                        chat.m_LastName = f;
                                        chat.SubType = rank;
                                        chat.Type = 83;
                                        chat.t_Spell = SpellUtil.getSpells(f);
                                        // Contacts and friends set OriginalID to the account ID,
                                        // while inbox and outbox records set AccountID instead.
                                        chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        chat.Message = AccountName;
                                        chat.PhotoID = 3L;
                                        relations.add(DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
                                        chatList.add(chat);
                                    }
                                }
                            }
                            DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);
                    } else if (message.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }

                    return true;
                }
            });
        }

    }

}
