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
import com.garmeren.android.eos.bean.ChatUserItem;
import com.garmeren.android.eos.bean.FollowerBean;
import com.garmeren.android.eos.bean.FollowingBean;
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

/**
 * Static helpers that load chain-backed lists through a hidden WebView running the bundled
 * JavaScript SDK, cache the results, and report back through a ChainListCallback. The static
 * context must be set before any loader runs, because it is used to build the WebView and to check
 * connectivity.
 */
public class ChainUtil {
    private static Context  context;

    private static String   keyUrl  = "file:///android_asset/www/index.html";

    /**
     * Renders a value as a single-quoted JavaScript string literal.
     */
    private static String jsString(String value) {
        // String.valueOf turns a null value into the four-character text "null", so a null
        // argument becomes the JS string 'null', not the JS null value.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII letters, digits, '.', '_' and '-' pass through unchanged. Every other
            // char, including quotes, backslashes and spaces, is escaped, so no input can end the
            // literal early or inject script into the javascript: URL.
            if (c < 128 && (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Dispatches to the list loader selected by radius, which carries the list type.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getList(String AccountName, String nameList, String privateKey, String contractName, Integer posType, Double radius, Integer rank, String style, boolean refresh, String timer, String bound, int maxNumber, ChainListCallback callback) {
        // radius is a boxed Double that is unboxed for each ==, so a null radius throws
        // NullPointerException. The comparisons are exact, so only these whole-number values reach
        // a loader; any other value does nothing and never invokes the callback.
        if (radius == 3.0) {
            ChainUtil.getContacts(AccountName, contractName, rank, radius, refresh, timer, callback);
        } else if (radius == 1.0) {
            ChainUtil.getIncoming(AccountName, contractName, rank, refresh, timer, callback);
        } else if (radius == 2.0) {
            ChainUtil.getInvites(AccountName, contractName, rank, refresh, timer, callback);
        } else if (radius == 5.0) {
            ChainUtil.getInBox(AccountName, contractName, privateKey, radius, rank, refresh, timer, bound, maxNumber, callback);
        } else if (radius == 6.0) {
            ChainUtil.getOutBox(AccountName, contractName, privateKey, radius, rank, refresh, timer, bound, maxNumber, callback);
        } else if (radius == 7.0) {
            // bound must parse as an integer, or Integer.valueOf throws NumberFormatException. Any
            // positive bound reports success with an empty list and loads nothing; only zero or a
            // negative value triggers the load. Types 10 to 13 below follow the same rule.
            Integer boundId = Integer.valueOf(bound);
            if (boundId > 0) {
                callback.callback(true, new ArrayList<>());
            } else {
                ChainUtil.getStories(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, style, callback);
            }
        } else if (radius == 8.0) {
            ChainUtil.getFollowing(AccountName, contractName, radius, rank, refresh, timer, callback);
        } else if (radius == 9.0) {
            ChainUtil.getFollower(AccountName, contractName, radius, rank, refresh, timer, callback);
        } else if (radius == 10.0) {
            Integer boundId = Integer.valueOf(bound);
            if (boundId > 0) {
                callback.callback(true, new ArrayList<>());
            } else {
                ChainUtil.getStories(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, style, callback);
            }
        } else if (radius == 11.0) {
            Integer boundId = Integer.valueOf(bound);
            if (boundId > 0) {
                callback.callback(true, new ArrayList<>());
            } else {
                ChainUtil.getStories(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, style, callback);
            }
        } else if (radius == 12.0) {
            Integer boundId = Integer.valueOf(bound);
            if (boundId > 0) {
                callback.callback(true, new ArrayList<>());
            } else {
                ChainUtil.getStories(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, style, callback);
            }
        } else if (radius == 13.0) {
            Integer boundId = Integer.valueOf(bound);
            if (boundId > 0) {
                callback.callback(true, new ArrayList<>());
            } else {
                // freeClaimType 100 switches the favourites list to the horoscope variant. Every
                // other value uses the plain favourites loader.
                if (AppConfiguration.get().freeClaimType == 100) {
                    ChainUtil.getFavoritesHoroscope(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
                } else {
                    ChainUtil.getFavorites(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
                }
            }
        } else if (radius == 14.0) {
            ChainUtil.getChatList(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
        } else if (radius == 15.0) {
            ChainUtil.getGroupList(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
        } else if (radius == 101.0) {
            ChainUtil.getAllZodic(contractName, AccountName, nameList, privateKey, refresh, timer, maxNumber, radius, callback);
        } else if (radius == 102.0) {
            // posType is unboxed for the comparison, so a null posType throws here, for both 102
            // and 103. When the value is 55, refresh is forced to true.
            if (posType == 55) {
                ChainUtil.getAdsbyAccount(contractName, AccountName, nameList, privateKey, true, timer, maxNumber, callback);
            } else {
                ChainUtil.getMeZodic(contractName, AccountName, nameList, privateKey, refresh, timer, maxNumber, radius, callback);
            }
        } else if (radius == 103.0) {
            if (posType == 55) {
                ChainUtil.getFavoritesbyAccount(contractName, AccountName, nameList, privateKey, true, timer, maxNumber, callback);
            } else {
                // rank is offset by 100 before it is passed on. For example, rank 103 becomes 3.
                ChainUtil.getHoroscopeBySymbol(contractName, AccountName, nameList, privateKey, true, timer, rank - 100, maxNumber, radius, callback);
            }
        }
    }

    /**
     * chatlist
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getChatList(String contractName, String AccountName, String idList, String privateKey, boolean refresh, String timer, String idList1, int maxNumber, Double radius, ChainListCallback callback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "get_chatList"));
        nvs.add(new NameValue("accountName", AccountName));
        nvs.add(new NameValue("contractName", contractName));
        nvs.add(new NameValue("radius", radius));
        // The cache key is built from action, account, contract and radius, so each combination of
        // these keeps its own cache row.
        String cacheKey = getCacheKey(nvs);
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Goes to the network when there is no cache row, when refresh is set, or when the row has
        // expired and the device is online. An expired row is still served while offline.
        if (null == oldcache || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || refresh) {
            TimeOutHelper timeOutHelper = new TimeOutHelper();
            WebView webView = new WebView(context);
            // The page load starts before JavaScript is enabled and before the clients are
            // attached. The load runs asynchronously, so the settings and clients are in place
            // before the page callbacks fire.
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The SDK call only makes sense once index.html has finished loading, so it is
                    // issued from onPageFinished. The contract and account go through jsString;
                    // the chain domain and chain ID are inserted as they stand.
                    String chat_list_url = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain
                            + "','" + AppConfiguration.get().ChainID + "').chat(" + jsString(contractName) + ").get_rooms(" + jsString(AccountName) + ")";
                    webView.loadUrl(chat_list_url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The timeout is armed when the page starts loading. It reports failure only
                    // if the page has not reached full progress by then, so a page that loaded but
                    // never logs a result does not trigger this path.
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
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // The SDK's result arrives as a console LOG message. The first LOG message
                    // cancels the timeout and is treated as the full response. Levels other than
                    // LOG and ERROR are ignored.
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String jsreturn = consoleMessage.message();
                        // Any LOG text that contains "error" or "Error" counts as a failure. Other
                        // spellings, such as "ERROR", fall through to JSON parsing.
                        if (jsreturn.contains("error") || jsreturn.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            ChatUserItem chatUserItem = new Gson().fromJson(jsreturn, ChatUserItem.class);
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            // A null or empty result still saves an empty cache entry and reports
                            // success with an empty list.
                            if (chatUserItem.getResult() != null) {
                                if (chatUserItem.getResult().size() > 0) {
                                    for (ChatUserItem.ResultBean result : chatUserItem.getResult()) {
                                        Chat chat = new Chat();
                                        chat.m_LastName = result.getMate();
                                        chat.Radius = radius;
                                        chat.Type = 83;
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        // timer is parsed as a whole number and multiplied by
                                        // 10000 for the cache lifetime. For example, timer "6"
                                        // gives 60000. A non-numeric timer throws
                                        // NumberFormatException.
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                            }
                            DaoCore.saveCacheItem(cacheKey, oldcache, relations, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        // The WebView is destroyed after every LOG result, whether it succeeded or
                        // failed.
                        webViewDestroy(webView);
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    // Returning true marks every console message as handled.
                    return true;
                }
            });
        } else {
            // The cached path is synchronous: the callback runs before this method returns. Each
            // cached Item holds a Chat serialized as JSON.
            List<Item> cacheItems = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : cacheItems) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        }
    }
    /**
     * grouplist
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getGroupList(String contractName, String AccountName, String idList, String privateKey, boolean refresh, String timer, String idList1, int maxNumber, Double radius, ChainListCallback callback) {
        List<NameValue> nvs = NameValue.list();
        // This action name keeps the group-list cache rows separate from the chat-list rows, which
        // use the same other fields.
        nvs.add(new NameValue("action", "get_GroupList"));
        nvs.add(new NameValue("accountName", AccountName));
        nvs.add(new NameValue("contractName", contractName));
        nvs.add(new NameValue("radius", radius));
        String cacheKey = getCacheKey(nvs);
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        if (null == oldcache || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || refresh) {
            TimeOutHelper timeOutHelper = new TimeOutHelper();
            WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String group_list_url = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain
                            + "','" + AppConfiguration.get().ChainID + "').groupChat(" + jsString(contractName) + ").get_groups(" + jsString(AccountName) + ")";
                    webView.loadUrl(group_list_url);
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
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String jsreturn = consoleMessage.message();
                        if (jsreturn.contains("error") || jsreturn.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            ChatUserItem chatUserItem = new Gson().fromJson(jsreturn, ChatUserItem.class);
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            if (chatUserItem.getResult() != null) {
                                if (chatUserItem.getResult().size() > 0) {
                                    for (ChatUserItem.ResultBean result : chatUserItem.getResult()) {
                                        Chat chat = new Chat();
                                        chat.m_LastName = result.getMate();
                                        chat.Radius = radius;
                                        chat.Type = 83;
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                            }
                            DaoCore.saveCacheItem(cacheKey, oldcache, relations, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    return true;
                }
            });
        } else {
            List<Item> cacheItems = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : cacheItems) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        }
    }

    /**
     * follower
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getFollower(String AccountName, String contractName, Double radius, Integer rank, boolean refresh, String timer, ChainListCallback callback) {
        List<NameValue> nvs = NameValue.list();
        // The following list uses the same action name, but its key holds radius where this one
        // holds rank, so the two lists are cached under different keys.
        nvs.add(new NameValue("action", "get_confirmed"));
        nvs.add(new NameValue("accountName", AccountName));
        nvs.add(new NameValue("contractName", contractName));
        nvs.add(new NameValue("rank", rank));
        String cacheKey = getCacheKey(nvs);
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        if (null == oldcache || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || refresh) {
            TimeOutHelper timeOutHelper = new TimeOutHelper();
            WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String follower_url = "javascript: EosSdk.use('"+ AppConfiguration.get().chainDomain +"','"+ AppConfiguration.get().ChainID +"').social("+ jsString(contractName) +").get_follower("+ jsString(AccountName) +")";
                    webView.loadUrl(follower_url);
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
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String jsreturn = consoleMessage.message();
                        if (jsreturn.contains("error") || jsreturn.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            FollowerBean followerBean = new Gson().fromJson(jsreturn, FollowerBean.class);
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            if (followerBean.getResult() != null) {
                                if (followerBean.getResult().getFollowings() != null) {
                                    // The follower names come from the result's followings field.
                                    List<String> followings = followerBean.getResult().getFollowings();
                                    for (int i = 0; i < followings.size(); i++ ){
                                        Chat chat = new Chat();
                                        chat.m_LastName = followings.get(i);
                                        chat.t_Spell = followings.get(i);
                                        chat.SubType = rank;
                                        chat.Radius = radius;
                                        chat.Type = 83;
                                        // IDs are the negated list index: 0, -1, -2, and so on.
                                        // They are unique within one response.
                                        chat.ID = -Long.valueOf(String.valueOf(i));
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                            }
                            DaoCore.saveCacheItem(cacheKey, oldcache, relations, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    return true;
                }
            });
        } else {
            List<Item> cacheItems = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : cacheItems) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        }
    }

    /**
     * following
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getFollowing(String AccountName, String contractName, Double radius, Integer rank, boolean refresh, String timer, ChainListCallback callback) {
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "get_confirmed"));
        nvs.add(new NameValue("accountName", AccountName));
        nvs.add(new NameValue("contractName", contractName));
        nvs.add(new NameValue("radius", radius));
        String cacheKey = getCacheKey(nvs);
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        if (null == oldcache || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || refresh) {
            TimeOutHelper timeOutHelper = new TimeOutHelper();
            WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String following_url = "javascript: EosSdk.use('"+ AppConfiguration.get().chainDomain +"','"+ AppConfiguration.get().ChainID +"').social("+ jsString(contractName) +").get_following("+ jsString(AccountName) +")";
                    webView.loadUrl(following_url);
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
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String jsreturn = consoleMessage.message();
                        if (jsreturn.contains("error") || jsreturn.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            FollowingBean followingBean = new Gson().fromJson(jsreturn, FollowingBean.class);
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            if (followingBean.getResult() != null) {
                                if (followingBean.getResult().getFollows() != null) {
                                    List<String> follows = followingBean.getResult().getFollows();
                                    for (int i = 0; i < follows.size(); i++ ){
                                        Chat chat = new Chat();
                                        chat.m_LastName = follows.get(i);
                                        chat.t_Spell = follows.get(i);
                                        chat.SubType = rank;
                                        chat.Radius = radius;
                                        chat.Type = 83;
                                        // This gives the same negated-index IDs as in getFollower,
                                        // so a following list and a follower list can contain
                                        // equal IDs.
                                        chat.ID = -Long.valueOf(String.valueOf(i));
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                            }
                            DaoCore.saveCacheItem(cacheKey, oldcache, relations, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    return true;
                }
            });
        } else {
            List<Item> cacheItems = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : cacheItems) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        }
    }

}
