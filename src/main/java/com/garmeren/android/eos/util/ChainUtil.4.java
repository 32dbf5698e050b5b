package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.eos.bean.InviteBean;
import com.garmeren.android.eos.bean.PendingsBean;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

public class ChainUtil {
    private static Context context;
    private static String keyUrl = "file:///android_asset/www/index.html";

    private static String jsEscape(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                // Works per UTF-16 unit, so a character outside the BMP becomes two escapes, and
                // JavaScript joins the pair back into one character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void getIncoming(final String AccountName, final String contractName, final Integer rank, final boolean refresh, final String timer, ChainListCallback callback) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("action", "get_pending"));
        list.add(new NameValue("accountName", AccountName));
        list.add(new NameValue("contractName", contractName));
        list.add(new NameValue("rank", rank));

        // The action name is part of the key, so pending and apply results for the same account,
        // contract and rank are cached apart.
        String cacheKey = getCacheKey(list);
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();

        // The cache is served only when refresh is false, and then if it has not expired, or if it
        // has expired but there is no connection. With refresh true, the chain is always queried.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !refresh) {
            List<Chat> chatList = new ArrayList<>();
            List<Item> list1 = DaoCore.getCacheItem(oldcache, null);
            Gson gson = new Gson();
            for (Item item : list1) {
                // Each cached item holds the JSON of one Chat, as written by parseRelation below.
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        } else {
            final TimeOutHelper timeOutHelper = new TimeOutHelper();

            // The WebView uses the static context, so that context must be set before any call
            // here.
            final WebView webView = new WebView(ChainUtil.context);
            webView.loadUrl(keyUrl);

            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            // The SDK call can only run once index.html has finished loading, so the script is
            // sent from onPageFinished and not right after loadUrl.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String sign = "";
                    // Contract names containing "cybcontact" go through the contact API; all
                    // others go through the relation API.
                    if (contractName.contains("cybcontact")) {
                        sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "').contact('" + jsEscape(contractName) + "').get_pending('" + jsEscape(AccountName) + "')";
                    } else {
                        sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "').relation('" + jsEscape(contractName) + "').get_pending('" + jsEscape(AccountName) + "')";
                    }
                    webView.loadUrl(sign);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // The timeout acts only while the page is still loading. Once progress reaches
                    // 100, it does nothing, and the call ends only on a console message.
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

            // The SDK page reports its result through console messages
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                        timeOutHelper.cancel();
                        String message = consoleMessage.message();
                        // Any log text containing "error" or "Error" counts as a failure. That
                        // check comes before JSON parsing, so an error text is never parsed.
                        if (message.contains("error") || message.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            PendingsBean bean = new Gson().fromJson(message, PendingsBean.class);
                            List<com.garmeren.android.model.Chat> chatList = new ArrayList<>();
                            List<Relation> relationList = new ArrayList<>();
                            // A missing result or pendings list gives an empty list, which is
                            // still reported as success.
                            if (bean.getResult() != null && bean.getResult().getPendings() != null) {
                                List<String> list = bean.getResult().getPendings();
                                for (int i = 0; i < list.size(); i++) {
                                    com.garmeren.android.model.Chat chat = new com.garmeren.android.model.Chat();
                                    chat.m_LastName = list.get(i);
                                    chat.SubType = rank;
                                    chat.t_Spell = SpellUtil.getSpells(list.get(i));
                                    // IDs are the negated list index: 0, -1, -2 and so on. They
                                    // cannot collide with each other within one result.
                                    chat.ID = -Long.valueOf(String.valueOf(i));
                                    chat.Type = 83;
                                    chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                                    chat.Message = AccountName;
                                    chat.ExtraInfo = "#onchain=" + contractName;
                                    chat.PhotoID = 1L;
                                    // The lifetime is timer times 10000. For example, timer "6"
                                    // gives 6 * 1000 * 10 = 60000. timer must be a decimal integer
                                    // string, or Long.valueOf throws.
                                    Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                    relationList.add(relation);
                                    chatList.add(chat);
                                }
                            }
                            // The cache is written even when the list is empty, so an empty
                            // pending list is also served from cache until it expires.
                            DaoCore.saveCacheItem(cacheKey, oldcache, relationList, Long.valueOf(timer) * 1000 * 10);
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    return true;
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void getInvites(final String AccountName, final String contractName, final Integer rank, final boolean refresh, final String timer, ChainListCallback callback) {
        List<NameValue> data = NameValue.list();
        data.add(new NameValue("action", "get_apply"));
        data.add(new NameValue("accountName", AccountName));
        data.add(new NameValue("contractName", contractName));
        data.add(new NameValue("rank", rank));
        String cacheKey = getCacheKey(data);
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !refresh) {
            List<com.garmeren.android.model.Chat> list = new ArrayList<>();
            List<Item> list1 = DaoCore.getCacheItem(oldcache, null);
            Gson gson = new Gson();
            for (Item item : list1) {
                com.garmeren.android.model.Chat chat = gson.fromJson(item.content, com.garmeren.android.model.Chat.class);
                list.add(chat);
            }
            callback.callback(true, list);
        } else {
            final TimeOutHelper timeOutHelper = new TimeOutHelper();
            final WebView webView = new WebView(ChainUtil.context);
            webView.loadUrl(keyUrl);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String sign = "";
                    if (contractName.contains("cybcontact")) {
                        sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "').contact('" + jsEscape(contractName) + "').get_apply('" + jsEscape(AccountName) + "')";
                    } else {
                        sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "').relation('" + jsEscape(contractName) + "').get_apply('" + jsEscape(AccountName) + "')";
                    }
                    webView.loadUrl(sign);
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
                        String message = consoleMessage.message();
                        if (message.contains("error") || message.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            InviteBean bean = new Gson().fromJson(message, InviteBean.class);
                            List<Relation> relationList = new ArrayList<>();
                            List<com.garmeren.android.model.Chat> chatList = new ArrayList<>();
                            if (bean.getResult() != null && bean.getResult().getApplies() != null) {
                                List<String> list = bean.getResult().getApplies();
                                for (int i = 0; i < list.size(); i++) {
                                    com.garmeren.android.model.Chat chat = new com.garmeren.android.model.Chat();
                                    chat.m_LastName = list.get(i);
                                    chat.SubType = rank;
                                    chat.PhotoID = 2L;
                                    chat.ID = -Long.valueOf(String.valueOf(i));
                                    chat.t_Spell = SpellUtil.getSpells(list.get(i));
                                    chat.ExtraInfo = "#onchain=" + contractName;
                                    chat.Type = 83;
                                    chat.Message = AccountName;
                                    chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                                    Relation relation = DaoCore.parseRelation(2, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                    chatList.add(chat);
                                    relationList.add(relation);
                                }
                            }
                            // Unlike getIncoming, an empty apply list is not cached, so the next
                            // call queries the chain again.
                            if (chatList.size() > 0) {
                                DaoCore.saveCacheItem(cacheKey, oldcache, relationList, Long.valueOf(timer) * 1000 * 10);
                            }
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);
                    } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    return true;
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void allowInstant(final String contractName, final String accountName, final int num, final String pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();

        final WebView webView = new WebView(ChainUtil.context);
        webView.loadUrl(keyUrl);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // num is an int, so it is added as a bare JavaScript number without escaping.
                String sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').contact('" + jsEscape(contractName) + "').allow_instant('" + jsEscape(accountName) + "'," + num + ")";
                webView.loadUrl(sign);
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
                    String message = consoleMessage.message();
                    if (message.contains("error") || message.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void instantApply(final String contractName, final String from, final String to, final String pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();

        final WebView webView = new WebView(ChainUtil.context);
        webView.loadUrl(keyUrl);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').contact('" + jsEscape(contractName) + "').instant_apply('" + jsEscape(from) + "','" + jsEscape(to) + "')";
                webView.loadUrl(sign);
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
                    String message = consoleMessage.message();

                    if (message.contains("error") || message.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void apply(final String contractName, final String from, final String to, final String pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();

        final WebView webView = new WebView(ChainUtil.context);
        webView.loadUrl(keyUrl);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String sign = "";
                if (contractName.contains("cybcontact")) {
                    sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').contact('" + jsEscape(contractName) + "').apply('" + jsEscape(from) + "','" + jsEscape(to) + "')";
                } else {
                    sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').relation('" + jsEscape(contractName) + "').apply('" + jsEscape(from) + "','" + jsEscape(to) + "')";

                }
                webView.loadUrl(sign);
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
                    String message = consoleMessage.message();
                    if (message.contains("error") || message.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                    webViewDestroy(webView);
                }

                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void accept(final String contractName, final String from, final String to, final String pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();

        final WebView webView = new WebView(ChainUtil.context);
        webView.loadUrl(keyUrl);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String sign = "";
                if (contractName.contains("cybcontact")) {
                    sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').contact('" + jsEscape(contractName) + "').accept('" + jsEscape(from) + "','" + jsEscape(to) + "')";
                } else {
                    sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').relation('" + jsEscape(contractName) + "').accept('" + jsEscape(from) + "','" + jsEscape(to) + "')";

                }
                webView.loadUrl(sign);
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
                    String message = consoleMessage.message();

                    if (message.contains("error") || message.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void reject(final String contractName, final String from, final String to, final String pvk, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();

        final WebView webView = new WebView(ChainUtil.context);
        webView.loadUrl(keyUrl);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String sign = "";
                if (contractName.contains("cybcontact")) {
                    sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').contact('" + jsEscape(contractName) + "').reject('" + jsEscape(from) + "','" + jsEscape(to) + "')";
                } else {
                    sign = "javascript: EosSdk.use('"+ jsEscape(AppConfiguration.get().chainDomain) +"','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').relation('" + jsEscape(contractName) + "').reject('" + jsEscape(from) + "','" + jsEscape(to) + "')";

                }
                webView.loadUrl(sign);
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
                    String message = consoleMessage.message();

                    if (message.contains("error") || message.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    timeOutHelper.cancel();
                    callback.callback(false);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }
}
