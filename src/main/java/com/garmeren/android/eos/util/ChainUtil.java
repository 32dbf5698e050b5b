/*
 * Drives a bundled JavaScript SDK through short-lived WebViews: a request method creates one,
 * loads the asset page and, once the page has finished, evaluates a javascript: URL built from its
 * arguments. The first LOG-level console message is taken as the answer, parsed with Gson, mapped
 * into Chat or Event models where a list is expected, and passed to a callback, usually followed
 * by webViewDestroy. Scripts that address the chain read AppConfiguration's chainDomain and
 * ChainID when they are built, so loadChainInfo must have stored ChainID first. List loaders store
 * results in Cache rows keyed by getCacheKey, which loadLocal and the local search helpers read
 * back.
 */
package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.AdsJsBean;
import com.garmeren.android.eos.bean.Balance;
import com.garmeren.android.eos.bean.ChainInfo;
import com.garmeren.android.eos.bean.ChatRoomMessage;
import com.garmeren.android.eos.bean.ChatUserItem;
import com.garmeren.android.eos.bean.ConstellationBeen;
import com.garmeren.android.eos.bean.ContactBean;
import com.garmeren.android.eos.bean.EosHotNewsBean;
import com.garmeren.android.eos.bean.FollowMessageInBean;
import com.garmeren.android.eos.bean.FollowMessageOutBean;
import com.garmeren.android.eos.bean.FollowStateBean;
import com.garmeren.android.eos.bean.FollowerBean;
import com.garmeren.android.eos.bean.FollowingBean;
import com.garmeren.android.eos.bean.FriendsBean;
import com.garmeren.android.eos.bean.InviteBean;
import com.garmeren.android.eos.bean.Key;
import com.garmeren.android.eos.bean.MessageInBean;
import com.garmeren.android.eos.bean.MessageInItemBean;
import com.garmeren.android.eos.bean.MessageOutBean;
import com.garmeren.android.eos.bean.MessageOutItemBean;
import com.garmeren.android.eos.bean.OriginalStoryBean;
import com.garmeren.android.eos.bean.PendingsBean;
import com.garmeren.android.eos.bean.PublicKey;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.bean.StoryBean;
import com.garmeren.android.eos.bean.UserIDBean;
import com.garmeren.android.eos.bean.UserInfo;
import com.garmeren.android.eos.bean.UsersBean;
import com.garmeren.android.eos.callback.BalanceCallback;
import com.garmeren.android.eos.callback.ChainListCallback;
import com.garmeren.android.eos.callback.IDCallback;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.KeyChainCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.callback.SignConfirmCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.callback.TransferCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.SpellUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvancedWebView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the EOS chain. Each request opens a hidden WebView on the bundled SDK page
 * (file:///android_asset/www/index.html), runs one EosSdk call once the page has loaded, and reads
 * the answer from the page's console output. They cover chain info, signing, keys, profiles,
 * balances and transfers; the chain-backed lists (contacts, friends, pending and applied invites,
 * inbox and outbox, stories, comments, followers, favourites, zodiacs, ads), which are cached in
 * the Cache table and reported through a ChainListCallback; and the actions on them (messages,
 * stories, comments, follows, likes, invites, zodiac claims and transfers, ads, chat rooms).
 * init must set the static context before any call runs, because it is used to build the WebView
 * and to check connectivity.
 */
public class ChainUtil {
    private static final String TAG = "ChainUtil";

    private static Context context;
    /**
     * Every request loads this one asset page into a fresh WebView, so each call waits for a full
     * page load of its own before its script can run.
     */
    private static String keyUrl = "file:///android_asset/www/index.html";

    /**
     * Stores the context as given. A later call replaces it for requests started afterwards, while
     * a request already running keeps the WebView it built from the earlier context.
     */
    public static void init(Context context) {
        ChainUtil.context = context;
    }

    /**
     * Escapes a value for use inside a JavaScript string literal. Every char other than an ASCII
     * letter, digit, '.', '_' or '-' becomes a \\uXXXX escape, so no input (quotes, backslashes,
     * line breaks) can end the literal early, and no '%' is left for a javascript: URL to
     * percent-decode. String.valueOf turns a null into the four-letter text "null". Each UTF-16
     * unit is escaped on its own; JavaScript joins a surrogate pair back into one character.
     */
    private static String jsEscape(Object value) {
        String text = String.valueOf(value);
        // Sized with 16 spare chars. Each escaped char takes six output chars, so text needing
        // more than a few escapes makes the builder grow past this size.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Renders a value as a single-quoted JavaScript string literal, escaped by jsEscape.
     */
    private static String jsString(Object value) {
        // For the account name acct1 the result is 'acct1' with the quotes included. A null value
        // gives 'null', which the script receives as a four-letter string, not as the JavaScript
        // null.
        return "'" + jsEscape(value) + "'";
    }

    /**
     * Asks the SDK for chain info at chainDomain and, on success, stores the returned chain id in
     * AppConfiguration.ChainID. The other chain scripts read that field when they are built, so
     * this request has to have succeeded before them. The callback receives only true or false,
     * never the chain info itself.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void loadChainInfo(StateCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        // The load starts before JavaScript is enabled and before the clients are attached. The
        // clients set below still receive the page events, because WebView delivers them later,
        // after this method has returned.
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.loadUrl("javascript:EosSdk.utils.get_chain_info(" + jsString(AppConfiguration.get().chainDomain) + ")");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Armed as soon as the page starts loading. When the helper fires, failure is
                // reported only while the progress is below 100. Once the local page has loaded
                // fully, the timer does nothing, and only a console message can end the request.
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        if (webView.getProgress() < 100) {
                            timeOutHelper.cancel();
                            webViewDestroy(webView);
                            webView.destroy();
                            callback.callback(false);
                        }
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only LOG-level messages count as the answer here. Messages at other levels go
                // straight to the return without any callback.
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String massage = consoleMessage.message();
                    // Failure is decided by a plain substring test: any answer text that contains
                    // error or Error anywhere is reported as false, and nothing is parsed.
                    if (massage.contains("error") || massage.contains("Error")) {
                        callback.callback(false);
                    } else {
                        // The answer is parsed as ChainInfo and its result's chain id replaces the
                        // stored ChainID. AppConfiguration.save then persists it, so the value
                        // also holds after a restart.
                        ChainInfo chainInfo = new Gson().fromJson(massage, ChainInfo.class);
                        AppConfiguration.get().ChainID = chainInfo.getResult().getChain_id();
                        AppConfiguration.save();
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                // Returning true marks the console message as handled, so WebView does not also
                // pass it on to its default console logging.
                return true;
            }
        });
    }

    /**
     * Signs in through EosSdk.sign with the account name and private key and hands back the parsed
     * Sign result. On success it also stores accountName as AppConfiguration.EOS_ACCOUNT_NAME and
     * saves the configuration, so code that reads that field afterwards sees the signed-in
     * account.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void sign(final String accountName, final String privateKey, SignChainCallback signChainCallback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        // AdvancedWebView is a WebView subclass, since webViewDestroy accepts it, so the same
        // teardown helper serves it.
        AdvancedWebView webView = new AdvancedWebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();

                    String msg = consoleMessage.message();

                    // Same substring test as loadChainInfo: text containing error or Error gives
                    // false with a null Sign.
                    if (msg.contains("error") || msg.contains("Error")) {
                        signChainCallback.callback(false, null);
                    } else {
                        Sign sign = new Gson().fromJson(msg, Sign.class);
                        AppConfiguration.get().EOS_ACCOUNT_NAME = accountName;
                        AppConfiguration.save();
                        signChainCallback.callback(true, sign);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    signChainCallback.callback(false, null);
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Both values go through jsString, so a name or key containing a quote stays a
                // single literal. The private key travels as part of this javascript: URL.
                webView.loadUrl("javascript:EosSdk.sign(" + jsString(accountName) + "," + jsString(privateKey) + ")");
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
                            signChainCallback.callback(false, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Generates a fresh key pair through EosSdk.random_key and hands back the parsed Key. The
     * script takes no domain, chain id or key, and nothing is stored here, so the caller decides
     * what to keep.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getKey(KeyChainCallback keyChainCallback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();

        AdvancedWebView webView = new AdvancedWebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String msg = consoleMessage.message();

                    if (msg.contains("error") || msg.contains("Error")) {
                        keyChainCallback.callback(false, null);
                    } else {
                        Key key = new Gson().fromJson(msg, Key.class);
                        keyChainCallback.callback(true, key);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    keyChainCallback.callback(false, null);
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.loadUrl("javascript:EosSdk.random_key()");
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
                            keyChainCallback.callback(false, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Tears down a finished request's WebView: stop any load, pause it, drop its child views and
     * destroy it. Any Exception along the way is swallowed, so calling this from a callback, or
     * again on a view already destroyed, passes no exception to the caller.
     */
    private static void webViewDestroy(WebView webView) {
        try {
            webView.stopLoading();
            webView.onPause();
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one account through get_account and passes the raw answer text to the callback in both
     * outcomes: false with the error text, or true with the unparsed JSON. Parsing is left to the
     * caller.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getProfile(final String accountName, ProfileChainCallback profileChainCallback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(keyUrl);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Uses the two-argument EosSdk.use form, domain and chain id only, because the
                // lookup needs no private key.
                webView.loadUrl("javascript:EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + ").get_account(" + jsString(accountName) + ")");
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
                            profileChainCallback.callback(false, null);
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
                        profileChainCallback.callback(false, msg);
                    } else {
                        profileChainCallback.callback(true, msg);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * Looks up the accounts controlled by a public key and reports the first account name. An
     * empty or missing account list counts as failure, with the raw answer as the second argument.
     * Example: an answer listing alpha then beta yields true and alpha.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getIsSigned(String publicKey, SignConfirmCallback signConfirmCallback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals((ConsoleMessage.MessageLevel.LOG))) {
                    timeOutHelper.cancel();
                    String massage = consoleMessage.message();
                    if (massage.contains("error") || massage.contains("Error")) {
                        signConfirmCallback.callback(false, massage);
                    } else {
                        UserInfo userInfo = new Gson().fromJson(massage, UserInfo.class);
                        List<String> users = userInfo.getResult().getAccount_names();
                        if (users == null || users.size() <= 0) {
                            signConfirmCallback.callback(false, massage);
                        } else {
                            // Only the first name is passed on; getKeyAccounts makes the same
                            // lookup and returns the whole list.
                            signConfirmCallback.callback(true, users.get(0));
                        }
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    // ERROR-level messages report failure with their own text as the second
                    // argument; the timeout path passes null instead.
                    signConfirmCallback.callback(false, consoleMessage.message());
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs get_key_accounts with the read-only two-argument form of EosSdk.use; the
                // public key is quoted by jsString.
                webView.loadUrl("javascript:EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + ").get_key_accounts(" + jsString(publicKey) + ")");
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
                            signConfirmCallback.callback(false, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers accountName with a contract, choosing the SDK module by a substring of
     * contractName: names containing cybsocial go to social with uri passed twice, names
     * containing cybcontact go to contact, and all others go to relation, the only branch that
     * sends type. Each branch signs through the three-argument EosSdk.use with pvk.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void register(final String contractName, final String accountName, final Integer type, final String icon, final String uri, final String pvk, StateCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String js;
                // cybsocial is tested first, so a contract name containing both substrings is
                // treated as social.
                if (contractName.contains("cybsocial")) {
                    js = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ").social(" + jsString(contractName) + ").register(" + jsString(accountName)
                            + "," + jsString(uri) + "," + jsString(uri) + "," + jsString(icon) + ")";
                } else if (contractName.contains("cybcontact")) {
                    js = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ").contact(" + jsString(contractName) + ").register(" + jsString(accountName)
                            + "," + jsString(uri) + "," + jsString(icon) + ")";
                } else {
                    js = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ").relation(" + jsString(contractName) + ").register(" + jsString(accountName)
                            + "," + String.valueOf(type) + "," + jsString(uri) + "," + jsString(icon) + ")";
                }

                webView.loadUrl(js);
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
                            callback.callback(false);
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
                    String massage = consoleMessage.message();
                    // Same substring test for failure; register reports only true or false and
                    // hands back nothing from the answer.
                    if (massage.contains("error") || massage.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    callback.callback(false);
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * Derives the public key for a private key through pvk_to_puk. An error answer passes its text
     * as the second argument, while a timeout passes null.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getPublicKey(String privateKey, PublicKeyCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();

        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String massage = consoleMessage.message();

                    if (massage.contains("error") || massage.contains("Error")) {
                        callback.callback(false, massage);
                    } else {
                        PublicKey publicKey = new Gson().fromJson(massage, PublicKey.class);
                        // Success needs a non-empty puk: an answer whose puk is empty or missing
                        // yields false together with that value, and a filled puk yields true and
                        // the key text.
                        callback.callback(!TextUtils.isEmpty(publicKey.getPuk()), publicKey.getPuk());
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    callback.callback(false, consoleMessage.message());
                    webViewDestroy(webView);
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.loadUrl("javascript:EosSdk.pvk_to_puk(" + jsString(privateKey) + ")");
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
    }

    /**
     * Makes the same get_key_accounts lookup as getIsSigned but passes on the whole list of
     * account names. An empty or missing list gives false and null.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getKeyAccounts(String publicKey, KeyAccountCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals((ConsoleMessage.MessageLevel.LOG))) {
                    timeOutHelper.cancel();
                    String massage = consoleMessage.message();
                    if (massage.contains("error") || massage.contains("Error")) {
                        callback.callback(false, null);
                    } else {
                        UserInfo userInfo = new Gson().fromJson(massage, UserInfo.class);
                        List<String> users = userInfo.getResult().getAccount_names();
                        if (users == null || users.size() <= 0) {
                            callback.callback(false, null);
                        } else {
                            // The list is handed over as parsed from UserInfo, in the order the
                            // answer gave.
                            callback.callback(true, users);
                        }
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    callback.callback(false, null);
                    webViewDestroy(webView);
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.loadUrl("javascript:EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + ").get_key_accounts(" + jsString(publicKey) + ")");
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
    }

    /**
     * Queries the balance of accountName and passes Balance.getResult on unchanged. This reader
     * cancels the timer on ERROR messages as well as on LOG answers.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getBalance(String accountName, BalanceCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals((ConsoleMessage.MessageLevel.LOG))) {
                    timeOutHelper.cancel();
                    String massage = consoleMessage.message();
                    if (massage.contains("error") || massage.contains("Error")) {
                        callback.callback(false, null);
                    } else {
                        Balance balance = new Gson().fromJson(massage, Balance.class);
                        // The result object is whatever Balance.getResult holds; it is not
                        // converted or checked here.
                        callback.callback(true, balance.getResult());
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

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // eosio.token is written into the script as a fixed literal, so this always
                // queries that one token contract.
                webView.loadUrl("javascript:EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + ").get_balance(" + jsString(accountName) + ",'eosio.token')");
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
    }

    /**
     * Transfers amount from fromAddress to toAddress with info as the memo, signing with the
     * private key kept in PersistStorage. The callback gets only true or false.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void transferEos(String fromAddress, String toAddress, String amount, String info, TransferCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        // The key is read once, when this method runs, from the eos_keys_ store of the current APP
        // under _user_pvk plus ACCOUNT_ID. If nothing is stored there, the default given here is
        // what the script receives.
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals((ConsoleMessage.MessageLevel.LOG))) {
                    timeOutHelper.cancel();
                    String massage = consoleMessage.message();
                    if (massage.contains("error") || massage.contains("Error")) {
                        callback.callback(false);
                    } else {
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The four transfer values and the key are all quoted by jsString, so amount
                // reaches the SDK as text, exactly as the caller formatted it.
                webView.loadUrl("javascript:EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + ").transfer(" + jsString(fromAddress) + "," + jsString(toAddress) + "," + jsString(amount) + "," + jsString(info) + "," + jsString(pvk) + ")");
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
    }

    /**
     * Dispatches to the list loader selected by radius, which carries the list type.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getList(String AccountName, String nameList, String privateKey, String contractName, Integer posType, double radius, Integer rank, String style, boolean refresh, String timer, String bound, int maxNumber, ChainListCallback callback) {
        // radius is a plain double, so callers may pass a whole-number literal or an event's
        // Radius (a null Radius throws NullPointerException when unboxed). The comparisons are
        // exact, so only these whole-number values reach a loader; any other value does nothing
        // and never invokes the callback.
        if (radius == 3.0) {
            // Type 3, confirmed contacts. refresh travels into the slot getContacts names
            // onlyCache, where true bypasses the cache.
            ChainUtil.getContacts(AccountName, contractName, rank, radius, refresh, timer, callback);
        } else if (radius == 1.0) {
            // Type 1, pending requests from getIncoming. rank is passed on and becomes part of the
            // cache key there.
            ChainUtil.getIncoming(AccountName, contractName, rank, refresh, timer, callback);
        } else if (radius == 2.0) {
            // Type 2, applications read by getInvites, also keyed by rank.
            ChainUtil.getInvites(AccountName, contractName, rank, refresh, timer, callback);
        } else if (radius == 5.0) {
            // Type 5, inbox. privateKey, bound and maxNumber arrive as pvk, timeBound and limit;
            // only contracts whose name contains cybmessage send them to the SDK.
            ChainUtil.getInBox(AccountName, contractName, privateKey, radius, rank, refresh, timer, bound, maxNumber, callback);
        } else if (radius == 6.0) {
            // Type 6, outbox, with the same argument mapping as the inbox; getOutBox keeps no
            // cache.
            ChainUtil.getOutBox(AccountName, contractName, privateKey, radius, rank, refresh, timer, bound, maxNumber, callback);
        } else if (radius == 7.0) {
            // bound must be numeric text, because Integer.valueOf throws NumberFormatException on
            // anything else, an empty string included. A bound above zero, e.g. 20, gets an empty
            // success list at once without cache or chain; 0 or a negative value loads through
            // getStories.
            Integer boundId = Integer.valueOf(bound);
            if (boundId > 0) {
                callback.callback(true, new ArrayList<>());
            } else {
                ChainUtil.getStories(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, style, callback);
            }
        } else if (radius == 8.0) {
            // Type 8, accounts this account follows. getFollowing keys its cache by radius, and
            // loadLocal rebuilds that key with 8.0 to read the names back.
            ChainUtil.getFollowing(AccountName, contractName, radius, rank, refresh, timer, callback);
        } else if (radius == 9.0) {
            // Type 9, followers. getFollower keys by rank instead of radius.
            ChainUtil.getFollower(AccountName, contractName, radius, rank, refresh, timer, callback);
        } else if (radius == 10.0) {
            Integer boundId = Integer.valueOf(bound);
            if (boundId > 0) {
                callback.callback(true, new ArrayList<>());
            } else {
                // Types 10, 11 and 12 share the guard above and the loader; getStories picks
                // get_stories, get_news or get_hots for the cache key from the radius.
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
                // freeClaimType 100 selects the zodiac-shaped favorites reader and any other value
                // the story-shaped one. Both build the same cache key, so after the setting
                // changes, a still-valid row written by the other reader is returned from cache.
                if (AppConfiguration.get().freeClaimType == 100) {
                    ChainUtil.getFavoritesHoroscope(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
                } else {
                    ChainUtil.getFavorites(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
                }
            }
        } else if (radius == 14.0) {
            // Type 14 lists chat rooms and type 15 lists groups; both go through the same caching
            // flow.
            ChainUtil.getChatList(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
        } else if (radius == 15.0) {
            ChainUtil.getGroupList(contractName, AccountName, nameList, privateKey, refresh, timer, bound, maxNumber, radius, callback);
        } else if (radius == 101.0) {
            // Type 101 lists all zodiacs. timer is used twice there: as the first SDK argument
            // and, times 1000, as the cache lifetime.
            ChainUtil.getAllZodic(contractName, AccountName, nameList, privateKey, refresh, timer, maxNumber, radius, callback);
        } else if (radius == 102.0) {
            // posType is unboxed for this comparison, so a null posType throws
            // NullPointerException. Type 102 with posType 55 lists ads by account with a forced
            // reload through the literal true; any other posType lists the account's zodiacs.
            if (posType == 55) {
                ChainUtil.getAdsbyAccount(contractName, AccountName, nameList, privateKey, true, timer, maxNumber, callback);
            } else {
                ChainUtil.getMeZodic(contractName, AccountName, nameList, privateKey, refresh, timer, maxNumber, radius, callback);
            }
        } else if (radius == 103.0) {
            if (posType == 55) {
                ChainUtil.getFavoritesbyAccount(contractName, AccountName, nameList, privateKey, true, timer, maxNumber, callback);
            } else {
                // rank minus 100 is the zodiac symbol, so rank 105 asks for symbol 5; rank is
                // unboxed, so a null rank throws. timer goes into the slot getHoroscopeBySymbol
                // names cybAccountID, which sets the cache lifetime there.
                ChainUtil.getHoroscopeBySymbol(contractName, AccountName, nameList, privateKey, true, timer, rank - 100, maxNumber, radius, callback);
            }
        }
    }

    /**
     * chatlist
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getChatList(String contractName, String AccountName, String idList, String privateKey, boolean refresh, String timer, String idList1, int maxNumber, Double radius, ChainListCallback callback) {
        // The key holds action, account, contract and radius, e.g.
        // &action=get_chatList&accountName=acct1&contractName=c1&radius=14.0, so rooms of
        // different accounts or contracts get separate rows.
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "get_chatList"));
        nvs.add(new NameValue("accountName", AccountName));
        nvs.add(new NameValue("contractName", contractName));
        nvs.add(new NameValue("radius", radius));
        String cacheKey = getCacheKey(nvs);
        // ActiveAndroid's executeSingle gives the first Cache row whose key matches, or null when
        // there is none.
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Loads from the chain when there is no row, when the row has expired and the device is
        // online, or when refresh is true. An expired row on an offline device is still served by
        // the else branch.
        if (null == oldcache || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || refresh) {
            TimeOutHelper timeOutHelper = new TimeOutHelper();
            WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // chat(contract).get_rooms(account) lists the rooms; the answer is read into
                    // ChatUserItem below.
                    String chat_list_url = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain
                            + "','" + AppConfiguration.get().ChainID + "').chat(" + jsString(contractName) + ").get_rooms(" + jsString(AccountName) + ")";
                    webView.loadUrl(chat_list_url);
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
                            // Each room becomes a Chat carrying only the mate's name, the radius,
                            // Type 83 and an #onchain= tag naming the contract, which lets cache
                            // readers tell which contract produced it.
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
                                        // Each Chat is serialized to JSON and wrapped by
                                        // DaoCore.parseRelation with timer*1000*10, so timer 60
                                        // gives 600000. timer must be numeric text, or
                                        // Long.valueOf throws inside this callback.
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                            }
                            // The row is written even for an empty room list, replacing oldcache,
                            // so an empty answer is then served from cache until it expires.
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
            // Cache path: each stored Item holds the Chat JSON written above and is parsed back
            // without any request.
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
        // Same flow as getChatList, but through groupChat(contract).get_groups and with
        // get_GroupList as the action in the key, so rooms and groups are cached apart.
        List<NameValue> nvs = NameValue.list();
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
                    // groupChat replaces chat in the script; the answer is still read as
                    // ChatUserItem and mapped the same way.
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
                            // Group entries reuse the room mapping: mate name, radius, Type 83 and
                            // the #onchain= tag.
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
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                            }
                            // As with rooms, an empty group list is cached too, with timer*1000*10
                            // as its lifetime.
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
        // The key uses rank, not radius, so follower lists for different ranks get separate rows
        // while the radius does not change the key.
        List<NameValue> nvs = NameValue.list();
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
                    // social(contract).get_follower(account) asks for the followers; the social
                    // module is used whatever the contract name is.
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
                                    List<String> followings = followerBean.getResult().getFollowings();
                                    // The names come from result.followings in FollowerBean; a
                                    // missing result or list leaves the list empty, and that empty
                                    // list is still cached.
                                    for (int i = 0; i < followings.size(); i++ ){
                                        Chat chat = new Chat();
                                        chat.m_LastName = followings.get(i);
                                        chat.t_Spell = followings.get(i);
                                        chat.SubType = rank;
                                        chat.Radius = radius;
                                        chat.Type = 83;
                                        // Minus the index: three names get IDs 0, -1 and -2, so
                                        // the first entry's ID is zero. t_Spell holds the raw name
                                        // here rather than a SpellUtil spelling.
                                        chat.ID = -Long.valueOf(String.valueOf(i));
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }
                            }
                            // The lifetime is timer*1000*10, the same scale as the other relation
                            // lists.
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
    public static void getFollowing(String AccountName, String contractName, double radius, Integer rank, boolean refresh, String timer, ChainListCallback callback) {
        // Keyed by radius instead of rank. loadLocal rebuilds this exact key with radius 8.0 and
        // profileFollowCotractId to read the followed names without a request.
        List<NameValue> nvs = NameValue.list();
        nvs.add(new NameValue("action", "get_confirmed"));
        nvs.add(new NameValue("accountName", AccountName));
        nvs.add(new NameValue("contractName", contractName));
        // radius is a primitive double here, so the key shows it with a decimal point, e.g.
        // radius=8.0, which matches the 8.0 that loadLocal passes.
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
                    // get_following on the social module; the answer's result.follows lists the
                    // followed accounts.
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
                                        // Same negative index IDs as the follower list, so 0 for
                                        // the first name, then -1, -2 and so on.
                                        chat.ID = -Long.valueOf(String.valueOf(i));
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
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
        // No cache is read or written here; every call queries the chain and returns a fresh list.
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
                // Contracts whose name contains cybmessage use the messaging module, which signs
                // with pvk and pages by timeBound and limit; timeBound 0 is sent as -1, so 0 with
                // limit 20 asks get_outbox(acct,'-1',20). Other contracts call relation.get_outbox
                // with the account alone.
                if (contractName.contains("cybmessage")) {
                    jsString = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').messaging('" + jsEscape(contractName) + "')."
                            + "get_outbox('" + jsEscape(accountName) + "','" + jsEscape(timeBound.equals("0") ? "-1" : timeBound) + "',"+limit+")";
                } else {
                    jsString = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "').relation('" + jsEscape(contractName) + "')."
                            + "get_outbox('" + jsEscape(accountName) + "')";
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
                        // Parsing follows the same branch as the script: relation answers are read
                        // as MessageOutBean, messaging answers as a list of FollowMessageOutBean
                        // results.
                        if (!contractName.contains("cybmessage")) {
                            MessageOutBean messageOutBean = gson.fromJson(str, MessageOutBean.class);
                            MessageOutBean.ResultBean result = messageOutBean.getResult();
                            if (result != null) {
                                // sendmsgs is parsed a second time into a MessageOutItemBean list
                                // through a TypeToken, since it is read as a list of its own.
                                List<MessageOutItemBean> sendmsgs = gson.fromJson(result.getSendmsgs(), new
                                        TypeToken<List<MessageOutItemBean>>() {
                                        }.getType());
                                for (MessageOutItemBean itemBean : sendmsgs) {
                                    Chat chat = new Chat();
                                    // Each sent message becomes a Chat named after its recipient,
                                    // with the text as Message, the sender as Title and the
                                    // message id after #id= in ExtraInfo, e.g. #onchain=c1 #id=17.
                                    chat.m_LastName = itemBean.getTo();
                                    chat.SubType = rank;
                                    chat.Message = itemBean.getMsg();
                                    chat.Type = 83;
                                    chat.t_Spell = SpellUtil.getSpells(itemBean.getTo());
                                    chat.Title = accountName;
                                    chat.Radius = radius;
                                    chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                    chat.ExtraInfo = "#onchain=" + contractName + " #id=" + itemBean.getId();
                                    chatList.add(chat);
                                }
                            }
                        } else {
                            FollowMessageOutBean messageOutBean = gson.fromJson(str, FollowMessageOutBean.class);
                            List<FollowMessageOutBean.ResultBean> result = messageOutBean.getResult();
                            if (result != null && result.size() > 0) {
                                for (FollowMessageOutBean.ResultBean itemBean : result) {
                                    Chat chat = new Chat();
                                    // The recipient list goes through listToString to form the
                                    // displayed name, and t_Spell is built from the message text
                                    // rather than from a name.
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
                        // The list is handed back without being cached, empty when the answer had
                        // no messages.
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
        // The key holds action, account, contract, rank and radius, so inbox lists per rank are
        // kept in separate rows.
        List<NameValue> nameValues =  NameValue.list();
        nameValues.add(new NameValue("action", "get_inbox"));
        nameValues.add(new NameValue("accountName", accountName));
        nameValues.add(new NameValue("contractName", contractName));
        nameValues.add(new NameValue("rank", rank));
        nameValues.add(new NameValue("radius", radius));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        // Serves the cache when a row exists, is still valid or the device is offline, and
        // onlyCache is false. A true onlyCache therefore always forces the chain query.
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
                    // Same module choice as the outbox: messaging with pvk, the -1 bound for
                    // timeBound 0 and limit for cybmessage contracts, relation.get_inbox with the
                    // account otherwise.
                    if (contractName.contains("cybmessage")) {
                        jsString = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').messaging('" + jsEscape(contractName) + "')."
                                + "get_inbox('" + jsEscape(accountName) + "','" + jsEscape(timeBound.equals("0") ? "-1" : timeBound) + "'," + limit + ")";
                    } else {
                        jsString = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "').relation('" + jsEscape(contractName) + "')."
                                + "get_inbox('" + jsEscape(accountName) + "')";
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
                            // Relation answers carry receivemsgs, parsed a second time into
                            // MessageInItemBean; messaging answers are a list of
                            // FollowMessageInBean results.
                            if (!contractName.contains("cybmessage")) {
                                MessageInBean messageInBean = gson.fromJson(str, MessageInBean.class);
                                MessageInBean.ResultBean result = messageInBean.getResult();
                                if (result != null) {
                                    List<MessageInItemBean> sendmsgs = gson.fromJson(result.getReceivemsgs(), new
                                            TypeToken<List<MessageInItemBean>>() {
                                            }.getType());
                                    for (MessageInItemBean itemBean : sendmsgs) {
                                        Chat chat = new Chat();
                                        // Incoming entries are named after the sender, with
                                        // t_Spell spelled from the sender's name and the message
                                        // id after #id= in ExtraInfo.
                                        chat.m_LastName = itemBean.getFrom();
                                        chat.SubType = rank;
                                        chat.Message = itemBean.getMsg();
                                        chat.Type = 83;
                                        chat.t_Spell = SpellUtil.getSpells(itemBean.getFrom());
                                        chat.Title = accountName;
                                        chat.Radius = radius;
                                        chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                                        chat.ExtraInfo = "#onchain=" + contractName + " #id=" + itemBean.getId();
                                        // Unlike the outbox, each incoming Chat is also wrapped in
                                        // a Relation with lifetime timer*1000*10 for the cache.
                                        relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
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
                                        relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
                                        chatList.add(chat);
                                    }
                                }
                            }
                            // The row is replaced even for an empty inbox, so an empty answer is
                            // served from cache until it expires.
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
                                   final double radius,
                                   final boolean onlyCache, final String timer,
                                   final ChainListCallback callback) {
        // The key holds action get_confirmed, account, contract, radius and rank; the extra rank
        // keeps it apart from getFollowing's get_confirmed key.
        List<NameValue> nameValues =  NameValue.list();
        nameValues.add(new NameValue("action", "get_confirmed"));
        nameValues.add(new NameValue("accountName", AccountName));
        nameValues.add(new NameValue("contractName", contractName));
        nameValues.add(new NameValue("radius", radius));
        nameValues.add(new NameValue("rank", rank));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        // A true onlyCache bypasses the cache; otherwise a valid row, or any row while offline, is
        // served directly.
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
                    // Contracts containing cybcontact use contact.get_confirmed and others
                    // relation.get_confirmed; both answers are read as ContactBean.
                    if (contractName.contains("cybcontact")) {
                        jsString = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "').contact('" + jsEscape(contractName) + "')."
                                + "get_confirmed('" + jsEscape(AccountName) + "')";
                    } else {
                        jsString = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "').relation('" + jsEscape(contractName) + "')."
                                + "get_confirmed('" + jsEscape(AccountName) + "')";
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
                        if (str.contains("error") || str.contains("Error") ) {
                            callback.callback(false, null);
                        } else {
                            Gson gson = new Gson();
                            // result.confirms lists the confirmed accounts; a missing result or
                            // list leaves the list empty, and the empty list is still cached.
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
                                        // SpellUtil builds t_Spell from the contact's name, which
                                        // lets the list be sorted or searched by that spelling.
                                        chat.t_Spell = SpellUtil.getSpells(confirms.get(i));
                                        chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        chat.Message = AccountName;
                                        // PhotoID is 3 here, 1 in getIncoming and 2 in getInvites,
                                        // so the three kinds of entries differ by that field;
                                        // Message holds the owning account name.
                                        chat.PhotoID = 3L;
                                        relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
                                        chatList.add(chat);
                                    }
                                }
                            }

                            // Lifetime timer*1000*10, e.g. timer 30 gives 300000.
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
        // Not reached from getList; it is called directly. The social module's get_friends answer
        // is a plain list of names.
        List<NameValue> nameValues =  NameValue.list();
        nameValues.add(new NameValue("action", "get_friends"));
        nameValues.add(new NameValue("accountName", AccountName));
        nameValues.add(new NameValue("contractName", contractName));
        nameValues.add(new NameValue("rank", rank));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        // Same cache rule as getContacts: a true onlyCache forces the chain query.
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
                    // All string arguments are escaped; there is no private key in this read.
                    String jsString = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "').social('" + jsEscape(contractName) + "')." + "get_friends('" + jsEscape(AccountName) + "')";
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
                            // FriendsBean's result is itself the list of names, with no wrapper
                            // object.
                            FriendsBean friendsBean = gson.fromJson(str, FriendsBean.class);
                            List<Chat> chatList = new ArrayList<>();
                            List<Relation> relations = new ArrayList<>();
                            if (friendsBean.getResult() != null) {
                                if (friendsBean.getResult() != null && friendsBean.getResult().size() > 0) {
                                    List<String> friends = friendsBean.getResult();
                                    for (String f : friends) {
                                        Chat chat = new Chat();
                                        // Friend entries get no ID and no Radius, unlike contacts;
                                        // they carry PhotoID 3 and the owner name in Message like
                                        // contacts.
                                        chat.m_LastName = f;
                                        chat.SubType = rank;
                                        chat.Type = 83;
                                        chat.t_Spell = SpellUtil.getSpells(f);
                                        chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                                        chat.ExtraInfo = "#onchain=" + contractName;
                                        chat.Message = AccountName;
                                        chat.PhotoID = 3L;
                                        relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10));
                                        chatList.add(chat);
                                    }
                                }
                            }
                            // Empty friend lists are cached as well.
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
     * Loads pending requests through get_pending, on the contact module for contract names
     * containing cybcontact and on relation otherwise. refresh true bypasses the cache; otherwise
     * a valid row, or any row while offline, is returned.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getIncoming(final String AccountName, final String contractName, final Integer rank, final boolean refresh, final String timer, ChainListCallback callback) {
        List<NameValue> list = NameValue.list();
        list.add(new NameValue("action", "get_pending"));
        list.add(new NameValue("accountName", AccountName));
        list.add(new NameValue("contractName", contractName));
        list.add(new NameValue("rank", rank));

        String cacheKey = getCacheKey(list);
        Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();

        // The key holds action get_pending, account, contract and rank.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !refresh) {
            List<Chat> chatList = new ArrayList<>();
            List<Item> list1 = DaoCore.getCacheItem(oldcache, null);
            Gson gson = new Gson();
            for (Item item : list1) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        } else {
            final TimeOutHelper timeOutHelper = new TimeOutHelper();

            final WebView webView = new WebView(ChainUtil.context);
            webView.loadUrl(keyUrl);

            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String sign = "";
                    // Both branches send only the account; no private key is needed to read
                    // pending requests.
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
                        if (message.contains("error") || message.contains("Error")) {
                            callback.callback(false, null);
                        } else {
                            // result.pendings lists the accounts; a missing result or list gives
                            // an empty list, which is still cached.
                            PendingsBean bean = new Gson().fromJson(message, PendingsBean.class);
                            List<com.garmeren.android.model.Chat> chatList = new ArrayList<>();
                            List<Relation> relationList = new ArrayList<>();
                            if (bean.getResult() != null && bean.getResult().getPendings() != null) {
                                List<String> list = bean.getResult().getPendings();
                                for (int i = 0; i < list.size(); i++) {
                                    com.garmeren.android.model.Chat chat = new com.garmeren.android.model.Chat();
                                    chat.m_LastName = list.get(i);
                                    chat.SubType = rank;
                                    chat.t_Spell = SpellUtil.getSpells(list.get(i));
                                    chat.ID = -Long.valueOf(String.valueOf(i));
                                    chat.Type = 83;
                                    chat.OriginalID = AppConfiguration.get().ACCOUNT_ID;
                                    chat.Message = AccountName;
                                    chat.ExtraInfo = "#onchain=" + contractName;
                                    // PhotoID 1 marks these entries apart from applications (2)
                                    // and confirmed contacts (3); IDs are minus the index as with
                                    // contacts.
                                    chat.PhotoID = 1L;
                                    Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                    relationList.add(relation);
                                    chatList.add(chat);
                                }
                            }
                            // Lifetime timer*1000*10; timer must be numeric text or Long.valueOf
                            // throws in this callback.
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

    /**
     * Loads applications through get_apply, on contact or relation by the cybcontact substring,
     * with the same cache rule as getIncoming.
     */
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
                    // The account alone is sent; the answer is read as InviteBean.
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
                            // result.applies lists the accounts; each becomes a Chat with PhotoID
                            // 2 and minus-index IDs.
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
                                    Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000 * 10);
                                    chatList.add(chat);
                                    relationList.add(relation);
                                }
                            }
                            // Only a non-empty list is cached, so an empty answer leaves any older
                            // row in place, and that row is served next time while it is still
                            // valid.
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

    /**
     * Calls contact.allow_instant for accountName with num, signing with pvk. The contact module
     * is used whatever the contract name is.
     */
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
                // num is an int inserted unquoted, so 3 reaches the SDK as the number 3.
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

    /**
     * Sends a signed instant_apply from one account to another, always through the contact module.
     */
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
                // from and to are both escaped; pvk fills the third EosSdk.use slot.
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

    /**
     * Sends a signed application from one account to another; the contact module is used when
     * contractName contains cybcontact and relation otherwise.
     */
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
                // Same module choice as the list readers, so requests and reads for one contract
                // go through the same module.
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

    /**
     * Accepts an application from one account to another, signed with pvk, on contact or relation
     * by the cybcontact substring.
     */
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
                // The script mirrors apply with accept in place of apply; success is the plain
                // substring test.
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

    /**
     * Rejects an application, with the same module choice, arguments and outcome rules as accept.
     */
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
                // Only the SDK method name differs from accept.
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

    /**
     * Passes an id as a bare JavaScript number when it is all ASCII digits, and otherwise as a
     * quoted escaped string: 42 gives 42, 4a gives '4a', an empty string gives '' and null gives
     * 'null'. Digit strings above 2^53 lose precision once JavaScript reads them as numbers.
     */
    private static String jsNumber(String value) {
        return value != null && value.matches("\\d+") ? value : jsString(value);
    }


    /**
     * Here accountName is the contract: its cybcontact substring picks contact or relation, and it
     * is passed as the module argument. which and who are passed as strings to the SDK's delete.
     */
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
                // The domain and chain id go between quotes as they stand, while the key and names
                // go through jsString.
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
        // No @Override annotations here; these methods still override the WebViewClient and
        // WebChromeClient methods because their signatures match.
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


    /**
     * Same shape as delete, calling cancel on the contact or relation module chosen from
     * accountName.
     */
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
                // cancel receives which and who as quoted strings, like delete.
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


    /**
     * Reads an account's info record through get_info on social, contact or relation, chosen by a
     * substring of contractName with social tested first; an empty contractName goes to relation.
     * No timeout helper is armed, so the callback comes only from a console message.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getAccountID(final String contractName, final String eosAccount, final IDCallback callback) {
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String fileUrl;
                // TextUtils.isEmpty also covers null, so a null contractName falls through to
                // relation instead of throwing.
                if (!TextUtils.isEmpty(contractName) && contractName.contains("cybsocial")) {
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "')"
                            + ".social(" + jsString(contractName) + ").get_info("
                            + jsString(eosAccount) + ")";
                }else if (!TextUtils.isEmpty(contractName) && contractName.contains("cybcontact") ){
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "')"
                            + ".contact(" + jsString(contractName) + ").get_info("
                            + jsString(eosAccount) + ")";
                }else {
                    fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "')"
                            + ".relation(" + jsString(contractName) + ").get_info("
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
                        // The first callback argument is true on every path, so callers read the
                        // outcome from the id and name: null and null here for an error answer or
                        // ERROR message.
                        callback.callback(true, null, null);
                    } else {
                        UserIDBean userIDBean = new Gson().fromJson(msg, UserIDBean.class);
                        if (userIDBean.getResult() != null) {
                            String id = userIDBean.getResult().getID();
                            String name = userIDBean.getResult().getName();
                            // The id is passed on only when Util.isLong accepts it; otherwise, as
                            // when there is no result, both values come back as empty strings.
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

    /**
     * Sends a message signed with pvk; accountName is the contract given to the module. isNormal
     * true uses relation, with send_group_message when to contains a comma and send_message
     * otherwise; false uses messaging, which always takes a JSON array of recipients.
     */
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
                        // Example: to bob,carol becomes ["bob","carol"]. String.split drops
                        // trailing empty pieces, so bob, yields just ["bob"], while bob,,carol
                        // keeps an empty middle entry.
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
                        // A single recipient still goes in an array, so messaging.send_message
                        // always receives one.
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
                // Only a LOG answer ends the request; the timer covers the page load.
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


    /**
     * Deletes one message by id, signed with pvk; accountName is the contract. radius 5 selects
     * the inbox and any other value the outbox, and a null radius throws NullPointerException when
     * unboxed for the comparison. pvk is a CharSequence, turned into text by String.valueOf inside
     * jsString.
     */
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
                // cybmessage contracts use messaging delete_inbox or delete_outbox with the id
                // quoted; others use relation delete_in_message or delete_out_message with the id
                // through jsNumber.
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


    /**
     * Posts a story through story(accountName).post(sender, message, path), signed with pvk. No
     * timeout helper and no ERROR handling are set up, so the callback runs only when a LOG answer
     * arrives.
     */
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
                // Success or failure is the plain substring test on the answer.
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


    /**
     * Loads story posts for the names in nameList. radius picks the action part of the key:
     * get_news for 11, get_hots for 12, and get_stories for 10 or any other value; the SDK call is
     * get_posts in each case. Results live for timer*1000 and are reloaded when force is true.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getStories(final String contractName, String from, final String nameList, final String pvk, final boolean force, final String timer, final String eosDomain, final int cybId, final Double radius, final String style, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> values = NameValue.list();
        // radius is a Double unboxed for these tests, so a null radius would throw here; getList
        // always supplies a value.
        if (radius == 10) {
            values.add(new NameValue("action", "get_stories" + nameList));
        }else if (radius == 11) {
            values.add(new NameValue("action", "get_news" + nameList));
        }else if (radius == 12) {
            values.add(new NameValue("action", "get_hots" + nameList));
        }else {
            values.add(new NameValue("action", "get_stories" + nameList));
        }
        values.add(new NameValue("radius", radius));
        values.add(new NameValue("nameList", nameList));
        // Example key for radius 10 and nameList ["a","b"]:
        // &action=get_stories%5B%22a%22%2C%22b%22%5D&radius=10.0&nameList=%5B%22a%22%2C%22b%22%5D,
        // since URLEncoder turns brackets, quotes and commas into percent codes.
        String key = getCacheKey(values);
        Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        // Load from chain when there is no valid cache (or a reload is forced); otherwise serve the cache.
        if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context))
                || force) {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            // The cache row is copied into a final local so the callback below can pass it to
            // saveCacheItem.
            final Cache finalOldcache = oldcache;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // nameList is spliced into the script unquoted, so it must already be
                    // JavaScript, such as the JSON array text loadLocal builds from cached names;
                    // 1000 is a fixed second argument.
                    String fileUrl = "javascript: EosSdk.use('" +
                            AppConfiguration.get().chainDomain
                            + "','" +
                            AppConfiguration.get().ChainID + "',"
                            + jsString(pvk) + ").story("
                            + jsString(contractName) + ").get_posts(" + nameList + ",1000)";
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
                        // Failure needs a message starting with error: or containing Error:, which
                        // is narrower than the plain substring test elsewhere, so a post whose
                        // text merely contains the word error still parses.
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
                                        // BigInteger accepts ids beyond the long range and
                                        // longValue keeps only the low 64 bits; the exact id text
                                        // stays in Title.
                                        story.ID = new BigInteger(result.get(i).getId()).longValue();
                                        story.m_LastName = result.get(i).getOwner();
                                        story.Title = result.get(i).getId();
                                        // An empty refid or 0 leaves Address unset; any other
                                        // refid is stored there as text.
                                        if (!TextUtils.isEmpty(result.get(i).getRefid()) && !"0".equals(result.get(i).getRefid())) {
                                            story.Address = result.get(i).getRefid();
                                        }
                                        // channelid goes through its string form into
                                        // Long.valueOf, which throws for text that is not a long;
                                        // the catch below turns that into a failure for the whole
                                        // list.
                                        story.FollowingID = Long.valueOf(String.valueOf(result.get(i).getChannelid()));
                                        if (TextUtils.isEmpty(style)) {
                                            story.ExtraInfo = "#onchain=" + contractName;
                                        } else {
                                            story.ExtraInfo = "#onchain=" + contractName + " #onChainStyle=" + style;
                                        }
                                        story.Type = 83;
                                        // Each post is tagged with Radius 7.0, whatever radius the
                                        // list was loaded with.
                                        story.Radius = 7.0;
                                        String storyMessage = result.get(i).getMsg();
                                        if (!TextUtils.isEmpty(storyMessage)) {
                                            // JSON object messages are kept as they are. Plain
                                            // text is wrapped in an EosHotNewsBean with the text
                                            // as description and the uri filed by suffix: a.jpg or
                                            // a.img as image, a.m4a as audio, a.mp4 as video; any
                                            // other uri is left out.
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

                                        // The lifetime here is timer*1000, a tenth of the relation
                                        // lists' scale: timer 60 gives 60000.
                                        relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(story), Long.valueOf(timer) * 1000));
                                        newResult.add(story);
                                    }
                                }

                                // Only a non-empty list is cached, so an empty answer leaves any
                                // older row in place.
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
            // Cache path: the stored Chat JSON is parsed back as it was saved, with the style tag
            // of the earlier load.
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Chat> storys = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : items) {
                storys.add(gson.fromJson(item.content, Chat.class));
            }
            callback.callback(true, storys);
        }
    }

    /**
     * 获取out of chain 的favorites中数据
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getFavorites(final String contractName, final String AccountName, final String nameList, final String pvk, boolean selected , String timer, String code, int cID, Double radius, final ChainListCallback callback){
        // Lists favorites of AccountName from the favorite module for profileContractId, mapped
        // like stories. selected true forces a reload.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> nameValues = NameValue.list();
        // The key holds get_favorites plus nameList, the radius and nameList, the same shape
        // getFavoritesHoroscope builds.
        nameValues.add(new NameValue("action", "get_favorites"+nameList));
        nameValues.add(new NameValue("radius", radius));
        nameValues.add(new NameValue("nameList", nameList));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || selected) {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String url2="";
                    // freeClaimType 100 calls the two-argument get_favorites; any other value adds
                    // 'token' and 10000 as further arguments.
                    if (AppConfiguration.get().freeClaimType==100){
                        url2 = "javascript: EosSdk.use("
                                + jsString(AppConfiguration.get().chainDomain) + ","
                                + jsString(AppConfiguration.get().ChainID) + ","
                                + jsString(pvk) + ")"
                                +".favorite("+jsString(contractName)+")"
                                + ".get_favorites("
                                + jsString(AccountName) + ","
                                + jsString(AppConfiguration.get().profileContractId)+" )";
                    }else {
                        url2 = "javascript: EosSdk.use("
                                + jsString(AppConfiguration.get().chainDomain) + ","
                                + jsString(AppConfiguration.get().ChainID) + ","
                                + jsString(pvk) + ")"
                                +".favorite("+jsString(contractName)+")"
                                + ".get_favorites("
                                + jsString(AccountName) + ","
                                + jsString(AppConfiguration.get().profileContractId)+",'token',"+10000+")";
                    }
                    webView.loadUrl(url2);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress()<100){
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
                        String result = consoleMessage.message();
                        // Same narrow failure test as getStories: a leading error: or an Error:
                        // anywhere.
                        if (result.startsWith("error:")||result.contains("Error:")){
                            callback.callback(false, null);
                            webViewDestroy(webView);
                        }else{
                            try {
                                Gson gson = new Gson();
                                StoryBean storyBeen = gson.fromJson(result, StoryBean.class);
                                List<StoryBean.ResultBean> list = storyBeen.getResult();
                                List<Relation> relations = new ArrayList<>();
                                List<Chat> chatList = new ArrayList<>();
                                if (list!=null) {
                                    for (int i = 0; i < list.size(); i++) {
                                        Chat chat = new Chat();
                                        chat.ID = new BigInteger(list.get(i).getId()).longValue();
                                        chat.m_LastName = list.get(i).getOwner();
                                        chat.Title = list.get(i).getId();
                                        if (!TextUtils.isEmpty(list.get(i).getRefid()) && !list.get(i).getRefid().equals("0")) {
                                            chat.Address = list.get(i).getRefid();
                                        }
                                        chat.FollowingID = Long.valueOf(String.valueOf(list.get(i).getChannelid()));
                                        chat.ExtraInfo = "#onchain="+contractName;
                                        chat.Type = 83;
                                        chat.Radius = 7.0;
                                        String msg = list.get(i).getMsg();
                                        if(!TextUtils.isEmpty(msg)) {
                                            if (isJson(msg)) {
                                                chat.Message = msg;
                                            } else {
                                                String uri = list.get(i).getUri();
                                                EosHotNewsBean hotNewsBean = new EosHotNewsBean();
                                                // Like getStories, plain-text messages are wrapped
                                                // by uri suffix, but a uri with any other suffix is
                                                // kept here as link_url.
                                                if (!TextUtils.isEmpty(uri) && (uri.endsWith("jpg") || uri.endsWith("img"))) {
                                                    hotNewsBean.setImage_url(uri);
                                                } else if (!TextUtils.isEmpty(uri) && uri.endsWith("m4a")) {
                                                    hotNewsBean.setAudio_url(uri);
                                                } else if (!TextUtils.isEmpty(uri) && uri.endsWith("mp4")) {
                                                    hotNewsBean.setVideo_url(uri);
                                                } else if (!TextUtils.isEmpty(uri)) {
                                                    hotNewsBean.setLink_url(uri);
                                                }
                                                hotNewsBean.setDescription(msg);
                                                chat.Message = gson.toJson(hotNewsBean);
                                            }
                                        }
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
                                        relations.add(relation);
                                        chatList.add(chat);
                                    }
                                }


                                if (chatList.size() > 0) {
                                    // Empty answers are not cached; the lifetime is timer*1000.
                                    DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000);
                                }
                                callback.callback(true, chatList);
                                webViewDestroy(webView);
                            }catch (Exception e){
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }

                        }

                    }else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;

                }
            });
        }else {
            List<Item> relationList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : relationList) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        }
    }

    /**
     * 获取out of chain 的favorites_Horoscope中数据
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getFavoritesHoroscope(final String contractName, final String AccountName,String nameList,String pvk, boolean selected , String timer, String code, int cID, Double radius, final ChainListCallback callback){
        // Sends the same request as getFavorites in its freeClaimType 100 form but reads the
        // answer as zodiac records. Its key matches getFavorites' key for the same nameList and
        // radius.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "get_favorites"+nameList));
        nameValues.add(new NameValue("radius", radius));
        nameValues.add(new NameValue("nameList", nameList));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || selected) {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Always the two-argument get_favorites; freeClaimType is not checked here.
                    String url2 = "javascript: EosSdk.use("
                            + jsString(AppConfiguration.get().chainDomain) + ","
                            + jsString(AppConfiguration.get().ChainID) + ","
                            + jsString(pvk) + ")"
                            +".favorite("+jsString(contractName)+")"
                            + ".get_favorites("
                            + jsString(AccountName) + ","
                            + jsString(AppConfiguration.get().profileContractId)+" )";
                    webView.loadUrl(url2);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress()<100){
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
                        String result = consoleMessage.message();
                        if (result.startsWith("error:")||result.contains("Error:")){
                            callback.callback(false, null);
                            webViewDestroy(webView);
                        }else{
                            try {
                                Gson gson = new Gson();
                                ConstellationBeen constellationBeen = gson.fromJson(result, ConstellationBeen.class);
                                List<ConstellationBeen.ResultEntity> list = constellationBeen.getResult();
                                List<Relation> relations = new ArrayList<>();
                                List<Chat> chatList = new ArrayList<>();
                                if (list!=null) {
                                    for (int i = 0; i < list.size(); i++) {
                                        Chat chat = new Chat();
                                        // id goes through its string form into Long.parseLong;
                                        // SubType is the symbol plus 24, so symbol 3 gives 27, and
                                        // Radius holds the level as a double.
                                        chat.ID = Long.parseLong(list.get(i).getId() + "");
                                        chat.Type = 81;
                                        chat.SubType = list.get(i).getSymbol()+24;
                                        chat.Radius = (double) list.get(i).getLevel();
                                        // The gene and contract tags are joined with no space,
                                        // e.g. #gene=abc#onchain=c1.
                                        chat.ExtraInfo ="#gene="+list.get(i).getGene()+ "#onchain="+contractName;
                                        // birth must be long text; anything else throws and the
                                        // catch fails the whole list.
                                        chat.CreateTime = Long.parseLong(list.get(i).getBirth());
                                        chat.m_LastName = list.get(i).getOwner();
                                        String data = list.get(i).getData();
                                        // data must be a JSON object text; optString gives an
                                        // empty string when name or description is missing.
                                        JSONObject dataJ = new JSONObject(data);
                                        chat.Title = dataJ.optString("name");
                                        chat.Message = dataJ.optString("description");
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
                                        relations.add(relation);
                                        chatList.add(chat);

                                    }
                                }

                                if (chatList.size() > 0) {
                                    // Only non-empty lists are cached, for timer*1000.
                                    DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000);
                                }
                                callback.callback(true, chatList);
                                webViewDestroy(webView);
                            }catch (Exception e){
                                callback.callback(false, null);
                                webViewDestroy(webView);
                            }

                        }

                    }else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                    }
                    return true;

                }
            });
        }else {
            List<Item> relationList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : relationList) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        }
    }

    /**
     * 获取eos 主链的故事列表的接口
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getFollowerStories(final String contractName,final String AccountName, boolean selected , String timer,int lowerBound, int upperBound,int limit, final ChainListCallback callback){
        // Loads posts by one account between lowerBound and upperBound, up to limit, cached under
        // a key that holds all of these. selected true forces a reload.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> nameValues = NameValue.list();
        nameValues.add(new NameValue("action", "get_follower_stories"));
        nameValues.add(new NameValue("accountName", AccountName));
        nameValues.add(new NameValue("contractName", contractName));
        // The bounds and limit are ints, so the key shows them as plain digits.
        nameValues.add(new NameValue("lowerBound", lowerBound));
        nameValues.add(new NameValue("upperBound", upperBound));
        nameValues.add(new NameValue("limit", limit));

        final String key = getCacheKey(nameValues);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        if (oldcache == null || (oldcache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context)) || selected) {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                                    // AccountName is quoted; the bounds and limit go in unquoted
                                    // as numbers.
                                    String url2 = "javascript: EosSdk.use("
                            + jsString(AppConfiguration.get().chainDomain) + ","
                            + jsString(AppConfiguration.get().ChainID) + ")"
                            + ".story("
                            + jsString(contractName)+")"
                            + ".get_posts("
                            + jsString(AccountName) + ","
                            + lowerBound +","
                            + upperBound +","
                            + limit +")";
                    webView.loadUrl(url2);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    timeOutHelper.setTimeOut(15, new TimeOutListener() {
                        @Override
                        public void TimeOutCallBack() {
                            if (webView.getProgress()<100){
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
                        String result = consoleMessage.message();
                        // Plain substring failure test here, unlike the narrower test in
                        // getStories.
                        if (result.contains("error")||result.contains("Error")){
                            callback.callback(false, null);
                        }else{
                            Gson gson = new Gson();
                            StoryBean storyBeen = gson.fromJson(result, StoryBean.class);
                            List<StoryBean.ResultBean> list = storyBeen.getResult();
                            List<Relation> relations = new ArrayList<>();
                            List<Chat> chatList = new ArrayList<>();
                            if (list!=null) {
                                for (int i = 0; i < list.size(); i++) {
                                    Chat chat = new Chat();
                                    // Each entry is named after the requested account, not the
                                    // post's owner, and gets a minus-index ID.
                                    chat.m_LastName =AccountName;
                                    chat.ID = -Long.valueOf(String.valueOf(i));
                                    chat.ExtraInfo = "#onchain="+contractName;
                                    chat.Type = 83;
                                    chat.Radius = 7.0;
                                    // A uri ending in jpg goes to FileUrl and one ending in mp4 to
                                    // PageUrl; the message is stored raw.
                                    if (!TextUtils.isEmpty(list.get(i).getUri())&&list.get(i).getUri().endsWith("jpg")) {
                                        chat.FileUrl = list.get(i).getUri();
                                    } else if (!TextUtils.isEmpty(list.get(i).getUri()) && list.get(i).getUri().endsWith("mp4")) {
                                        chat.PageUrl = list.get(i).getUri();
                                    }
                                    chat.Message = list.get(i).getMsg();
                                    Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
                                    relations.add(relation);
                                    chatList.add(chat);
                                }
                            }

                            if (chatList.size() > 0) {
                                // Cached only when non-empty, for timer*1000.
                                DaoCore.saveCacheItem(key, oldcache, relations, Long.valueOf(timer) * 1000);
                            }
                            callback.callback(true, chatList);
                        }
                        webViewDestroy(webView);

                    }else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                        timeOutHelper.cancel();
                        callback.callback(false, null);
                        webViewDestroy(webView);
                    }
                    return true;

                }
            });
        }else {
            List<Item> relationList = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : relationList) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            callback.callback(true, chatList);
        }
    }

    /**
     * 取消或者添加关注
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void sendFollowApi(final String contractName, final String from, final String to, final String pvk, final boolean selected, final StateCallback callback) {
        // selected true sends unfollow and false sends follow, from one account to the other,
        // signed with pvk. No timeout helper is armed.
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String url2;
                if (selected){
                    url2 ="javascript: EosSdk.use("
                            + jsString(AppConfiguration.get().chainDomain) + ","
                            + jsString(AppConfiguration.get().ChainID) + ","
                            + jsString(pvk) + ")"
                            + ".social("
                            + jsString(contractName)+")"
                            + ".unfollow("
                            + jsString(from) + ","
                            + jsString(to) + ")";
                }else{
                    url2 ="javascript: EosSdk.use("
                            + jsString(AppConfiguration.get().chainDomain) + ","
                            + jsString(AppConfiguration.get().ChainID) + ","
                            + jsString(pvk) + ")"
                            + ".social("
                            + jsString(contractName)+")"
                            + ".follow("
                            + jsString(from) + ","
                            + jsString(to) + ")";
                }

                webView.loadUrl(url2);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String result = consoleMessage.message();

                    // Plain substring test; the callback gets only the outcome.
                    if (result.contains("error")||result.contains("Error")){
                        callback.callback(false);
                    }else{
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * 添加评论
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void sendComment(final String contractName, final String channelID,final String refID, final String from, final String msg, final String uri, final String pvk, final StateCallback callback) {
        // Posts a comment as a story post that refers to refID within channelID; all five post
        // arguments are quoted. No timeout helper is armed.
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // the message text is user input, so it is passed as an escaped JS string literal
                String url2 ="javascript: EosSdk.use("
                        + jsString(AppConfiguration.get().chainDomain) + ","
                        + jsString(AppConfiguration.get().ChainID) + ","
                        + jsString(pvk) + ")"
                        + ".story("
                        + jsString(contractName)+")"
                        + ".post("
                        + jsString(from) + ","
                        + jsString(msg) + ","
                        + jsString(uri) + ","
                        + jsString(refID) + ","
                        + jsString(channelID) + ")";
                webView.loadUrl(url2);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    String result = consoleMessage.message();

                    // An answer without error or Error counts as a posted comment.
                    if (result.contains("error")||result.contains("Error")){
                        callback.callback(false);
                    }else{
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * 通过webview加载url获取评论列表
     * 缓存未过期（或无网络）且不强制加载时直接返回缓存
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getComments(String contract_name, String id, final boolean forceLoad, final String timestamp, final int limit, final ChainListCallback chainListCallback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();

        List<NameValue> nameValues = NameValue.list();
        // The key holds action, the post id, contract and limit, so a different limit gets a
        // separate row.
        nameValues.add(new NameValue("action", "get_comments"));
        nameValues.add(new NameValue("id", id));
        nameValues.add(new NameValue("contractName", contract_name));
        nameValues.add(new NameValue("limit", limit));
        final String cacheKey = getCacheKey(nameValues);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !forceLoad) {
            List<Item> list = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chatList = new ArrayList<>();
            Gson gson = new Gson();
            for (Item item : list) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chatList.add(chat);
            }
            chainListCallback.callback(true, chatList);
        } else {
            final WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // id is passed in the third EosSdk.use slot and again to get_posts_by_ref as a
                    // string, with limit as a number.
                    String jsCommand = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(id) + "').story('" + jsEscape(contract_name) + "').get_posts_by_ref('" + jsEscape(id) + "'," + limit + ")";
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
                            StoryBean storyBean = gson.fromJson(msg, StoryBean.class);
                            List<StoryBean.ResultBean> result = storyBean.getResult();
                            List<Relation> relations = new ArrayList<>();
                            List<Chat> chats = new ArrayList<>();
                            if (result != null) {
                                for (int i = 0; i < result.size(); i++) {
                                    Chat chat = new Chat();
                                    // BigInteger.longValue keeps only the low 64 bits, so a
                                    // channel id above Long.MAX_VALUE wraps instead of throwing.
                                    // The FollowingID line below, by contrast, parses the same
                                    // value with Long.valueOf, which throws on overflow.
                                    chat.ID = new BigInteger(String.valueOf(result.get(i).getChannelid())).longValue();

                                    chat.m_LastName = result.get(i).getOwner();
                                    chat.Title = result.get(i).getId();
                                    chat.FollowingID = Long.valueOf(String.valueOf(result.get(i).getChannelid()));
                                    // An empty refid leaves ReferenceID unset; any other value, 0
                                    // included, is converted through BigInteger.
                                    if (!TextUtils.isEmpty(result.get(i).getRefid())) {
                                        chat.ReferenceID = new BigInteger(String.valueOf(result.get(i).getRefid())).longValue();
                                    }
                                    chat.ExtraInfo = "#onchain=" + contract_name;
                                    // Comments carry Type 84, where posts carry 83.
                                    chat.Type = 84;
                                    String message = result.get(i).getMsg();
                                    // An empty message is stored as an empty string rather than
                                    // left unset.
                                    if (TextUtils.isEmpty(result.get(i).getMsg())) {
                                        chat.Message = "";
                                    } else {
                                        if (isJson(message)) {
                                            chat.Message = result.get(i).getMsg();
                                        } else {

                                            String uri = result.get(i).getUri();
                                            EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
                                            // Plain-text comments are wrapped by uri suffix like
                                            // stories: jpg or img as image, mp4 as video, m4a as
                                            // audio.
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
                                    // timestamp sets the lifetime, times 1000; it must be numeric
                                    // text.
                                    Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timestamp) * 1000);
                                    relations.add(relation);

                                    chats.add(chat);
                                }
                            }
                            // Only non-empty comment lists are cached.
                            if(chats.size()>0){
                                DaoCore.saveCacheItem(cacheKey,oldcache,relations, Long.valueOf(timestamp) * 1000);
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

    }

    /**
     * 获取缓存的key
     */
    public static String getCacheKey(List<NameValue> params) {
        // Builds name=value pairs, each led by an ampersand, in list order, URL-encoding each
        // value as UTF-8 and skipping null values; names are appended unencoded. Example: action
        // get_inbox, accountName acct1, rank null and radius 5.0 give
        // &action=get_inbox&accountName=acct1&radius=5.0.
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
                    // Values print through toString, so a Double 8.0 appears as 8.0 and an Integer
                    // 8 as 8; a reader must pass the same type and value as the writer to reach
                    // the same row.
                    stringBuffer.append(URLEncoder.encode(nameValue.value.toString(), "UTF-8"));
                }
            } catch (Exception e) {
                // An encoding failure gives null, while a null or empty list gives an empty
                // string.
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
        // The answer is parsed as FollowStateBean and its boolean result goes straight to the
        // callback, so false covers both not following and a failed request.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsCommand = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').social('" + jsEscape(contract_name) + "').is_following('" + jsEscape(account1) + "','" + jsEscape(account2) + "')";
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
                        // No error text means the answer is taken as JSON with a boolean result.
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
        // Same flow as isFollowing, calling is_follower with the same two accounts in the same
        // order.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String jsCommand = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').social('" + jsEscape(contract_name) + "').is_follower('" + jsEscape(account1) + "','" + jsEscape(account2) + "')";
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
                        // false again covers both a negative answer and a failure.
                        stateCallback.callback(followStateBean.isResult());
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * judge whether String is json
     */
    public static boolean isJson(String text) {
        try {
            // Only JSON objects count: text such as {"a":1} gives true, while array text, plain
            // text or null gives false because JSONObject throws for them.
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches one post by id and returns it as a one-element list mapped like getStories, or an
     * empty list when the answer has no result. Nothing is cached.
     */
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
                // The post id goes to get_post as a quoted string.
                String jsCommand = "javascript:EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').story('" + jsEscape(contract_name) + "').get_post('" + jsEscape(id) + "')";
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
                            // The id goes through BigInteger, so ids beyond the long range keep
                            // their low 64 bits; Title keeps the exact text.
                            chat.ID = new BigInteger(String.valueOf(result.getId())).longValue();
                            chat.m_LastName = result.getOwner();
                            chat.Title = result.getId();
                            if (!TextUtils.isEmpty(result.getRefid()) && !result.getRefid().equals("0")) {
                                chat.Address = result.getRefid();
                            }

                            chat.FollowingID = Long.valueOf(String.valueOf(result.getChannelid()));
                            chat.ExtraInfo = "#onchain=" + contract_name;
                            chat.Type = 83;
                            chat.Radius = 7.0;
                            String message = result.getMsg();
                            if (!TextUtils.isEmpty(message)) {
                                if (isJson(message)) {
                                    chat.Message = message;
                                } else {
                                    String image = result.getUri();
                                    EosHotNewsBean eosHotNewsBean = new EosHotNewsBean();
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
        // Deletes a post by account and id, signed with pvk; the callback gets only the outcome.
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both account and id are sent as quoted strings.
                String jsCommand = "javascript: EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').story('" + jsEscape(contract_name) + "').delete('" + jsEscape(account) + "','" + jsEscape(id) + "')";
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
                        stateCallback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    /**
     * Fills a CommandCallback from cache rows only, never from the chain. localUser reads the
     * getLocalKmenu row and files each Event into the callback list numbered by the item's type;
     * any other type collects cached story and hot posts into list 2, filtered by media. ret is
     * set to 1 on every path, even when nothing is cached.
     */
    public static void loadLocal(String accountName, String type, String names, boolean isAll, final CommandCallback callback) {
        Gson gson = new Gson();
        // type is compared with equals on the type itself, so a null type throws
        // NullPointerException.
        if (type.equals("localUser")) {
            List<NameValue> options = NameValue.list();
            options.add(new NameValue("getLocalKmenu", "localKmenu"));
            String cacheKey = getCacheKey(options);
            Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
            if (oldcache != null) {
                List<Item> cacheItem = DaoCore.getCacheItem(oldcache, null);
                for (Item item : cacheItem) {
                    Event relation = gson.fromJson(item.content, Event.class);
                    // item.type picks the target list, so different item types land in different
                    // callback lists.
                    callback.getList(item.type).add(relation);
                }
                callback.ret = 1;
                callback.callback();
            } else {
                callback.ret = 1;
                callback.callback();
            }
        } else {
            // isAll adds the followed accounts' stories before the hot posts; without it only the
            // hot posts are read.
            if (isAll) {
                List<NameValue> options = NameValue.list();
                // Rebuilds getFollowing's key with radius 8.0 and the profile follow contract, so
                // the names come from the last getFollowing run for that account and contract.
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
                        // Each entry is parsed as a Chat and its m_LastName collected into a JSON
                        // array such as ["bob","carol"]; with no cached names lists stays empty
                        // and the stories step is skipped.
                        array.put(((Chat) entry).m_LastName);
                    }
                    if (cacheItems.size() > 0) {
                        lists = array.toString();
                    }
                }
                if (!TextUtils.isEmpty(lists)) {
                    List<NameValue> optionList = NameValue.list();
                    // This matches getStories' key for radius 10 with that array as nameList, so
                    // it finds only posts getStories cached for the same names in the same order.
                    optionList.add(new NameValue("action", "get_stories" + lists));
                    optionList.add(new NameValue("radius", 10.0));
                    optionList.add(new NameValue("nameList", lists));
                    String key = getCacheKey(optionList);
                    Cache cache = new Select().from(Cache.class).where("key=?", key).executeSingle();
                    if (cache != null) {
                        List<Item> items = DaoCore.getCacheItem(cache, null);
                        for (Item item : items) {
                            Chat chat = gson.fromJson(item.content, Chat.class);
                            // Posts whose Message is not a JSON object are left out for every
                            // type.
                            if (isJson(chat.Message)) {
                                EosHotNewsBean eosHotNews = gson.fromJson(chat.Message, EosHotNewsBean.class);
                                if (type.equals("localPhoto")) {
                                    // localPhoto takes posts with an image and no video,
                                    // localVideo takes any with a video and localStory takes all;
                                    // the media posts get #onChainStyle=33 appended to ExtraInfo,
                                    // after a space when ExtraInfo already has text.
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
                    }
                }
            }
            List<NameValue> optionList = NameValue.list();
            // The hot list for names is read whatever isAll is, using getStories' radius 12 key,
            // and this step alone calls the callback, once on either path.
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

    /**
     * Asks favorite.is_favorite for username and slug. Success needs the exact answer text
     * {"result":true}; any other answer, even one with extra spaces, gives false.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void isLiked(String contract, String username, String prvKey, String slug, final StateCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        final WebView finalWebView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // All four string values go through jsString, with the key in the third EosSdk.use
                // slot.
                String str = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + "," + jsString(AppConfiguration.get().ChainID) + "," + jsString(prvKey) + ").favorite(" + jsString(contract) + ").is_favorite(" + jsString(username) + "," + jsString(slug) + ")";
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
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    final String resDate = message.message();
                    // Failure here is error: or Error: anywhere in the text; an answer that passes
                    // that test must still match exactly to count as true.
                    if (resDate.contains("error:") || resDate.contains("Error:")) {
                        callback.callback(false);
                    } else if (resDate.equals("{\"result\":true}"))
                        callback.callback(true);
                    else {
                        callback.callback(false);
                    }
                    webViewDestroy(finalWebView);
                }
                return true;
            }
        });
    }


    /**
     * answer true adds a favorite with solve as a third argument and false removes it. Success is
     * any LOG answer that neither starts with error: nor contains Error:.
     */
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
                // Both branches use the favorite module for contract; only the method and the
                // extra solve argument differ.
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


    /**
     * Claims a zodiac sign for AccountName, signed with prvKey. sign is inserted unquoted, so 5
     * becomes the number 5 and a null Integer becomes the JavaScript null.
     */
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
                // String.valueOf(sign) gives the digits of the Integer, or null.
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

    /**
     * Lists all zodiacs and caches them for timer*1000. The key holds only radius and nameList,
     * the same two fields getMeZodic uses, so their radius values 101 and 102 keep the rows apart.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void getAllZodic(String contract, final String cacheName, final String nameList, final String prvKey, final boolean isDirty, final String timer, final int limit, Double radius, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> getOptions = NameValue.list();
        getOptions.add(new NameValue("radius", radius));
        getOptions.add(new NameValue("nameList", nameList));
        final String cacheKey = getCacheKey(getOptions);
        final Cache olderCache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Parentheses group the expired-and-online test with isDirty, giving the same decision as
        // the other loaders: no row, an expired row while online, or isDirty forces a reload.
        if (olderCache == null || (olderCache.expiredTime <= System.currentTimeMillis() && SystemUtil.hasInternet(context) || isDirty)) {
            WebView webView = new WebView(context);
            webView.loadUrl(keyUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            final WebView finalWebView = webView;
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // timer is inserted unquoted as the first SDK argument, so it must be numeric
                    // text; limit follows as a number.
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
                        // Narrow failure test: a leading error: or an Error: anywhere.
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
                                        // Records map as in the other zodiac readers: parsed id,
                                        // symbol plus 24 as SubType, level as Radius, gene and
                                        // contract tags, birth as CreateTime, name and description
                                        // from data.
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
                                        Relation constellation =   DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000);
                                        relations.add(constellation);
                                        chats.add(chat);
                                    }
                                }
                                if (chats.size() > 0) {
                                    // Only non-empty lists are cached; a record with bad data
                                    // fails the whole list through the catch.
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

    /**
     * Lists zodiacs owned by AccountName, mapped like getAllZodic, with a fixed 60000 lifetime
     * instead of one taken from timer.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getMeZodic(final String contractName, final String AccountName,
                                  final String nameList, final String pvk, boolean refresh,
                                  final String timer, final int limit, final Double radius,
                                  final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("radius", radius));
        params.add(new NameValue("nameList", nameList));
        // get cache key
        final String key = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", key).executeSingle();
        // A valid row, or any row while offline, is served unless refresh is true.
        if ((oldcache != null) &&
                (oldcache.expiredTime > System.currentTimeMillis()
                        || !SystemUtil.hasInternet(context)) && !refresh) {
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
                    // get_zodiac_by_account receives the account quoted and limit as a number.
                    String eval = "javascript: EosSdk.use(" + jsString(AppConfiguration.get().chainDomain) + ","
                            + jsString(AppConfiguration.get().ChainID) + "," + jsString(pvk) + ")"
                            + ".zodiac(" + jsString(contractName) + ")"
                            + ".get_zodiac_by_account(" + jsString(AccountName) + "," + limit + ")";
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
                            Gson gson = new Gson();
                            ConstellationBeen constellationBeen = gson.fromJson(message, ConstellationBeen.class);
                            List<ConstellationBeen.ResultEntity> result = constellationBeen.getResult();
                            List<Relation> relationList = new ArrayList<>();
                            List<Chat> chatList = new ArrayList<>();
                            // A missing result gives an empty success list with no cache write.
                            if (result == null) {
                                callback.callback(true, chatList);
                                webViewDestroy(webView);
                                return true;
                            }
                            for (int i = 0; i < result.size(); i++) {
                                Chat chat = new Chat();
                                chat.ID = Long.parseLong("" + result.get(i).getId());
                                chat.Type = 81;
                                // SubType is the symbol plus 24, so symbol 11 gives 35.
                                chat.SubType = result.get(i).getSymbol() + 24;
                                chat.Radius = (double) result.get(i).getLevel();
                                String tag = "#gene=" + result.get(i).getGene()
                                        + "#onchain=" + contractName;
                                chat.ExtraInfo = tag;
                                chat.CreateTime = Long.parseLong(result.get(i).getBirth());
                                chat.m_LastName = result.get(i).getOwner();
                                String data = result.get(i).getData();
                                JSONObject object = null;
                                // Data text that is not a JSON object only prints a stack trace;
                                // the entry is kept with Title and Message unset, so one bad
                                // record does not fail the list.
                                try {
                                    object = new JSONObject(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (object != null) {
                                    chat.Title = object.optString("name");
                                    chat.Message = object.optString("description");
                                }
                                // Each relation gets 60000, regardless of timer.
                                Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), 60000L);
                                relationList.add(relation);
                                chatList.add(chat);
                            }
                            // The callback runs before the cache write, so a cache read started
                            // from inside the callback still finds the previous row.
                            callback.callback(true, chatList);
                            webViewDestroy(webView);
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

    /**
     * Lists ads around a point. lat, lon and mapRadius go in through String.valueOf, e.g. 31.2,
     * 121.5 and 1000.0, and a null becomes null in the script.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void getAdsbyLocation(final String contractName, final String nameList, final String pvk, boolean refresh, final String timer, final Double lat, final Double lon, final Double mapRadius, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> params = NameValue.list();
        // The key holds only nameList, so getAdsbyLocation, getPostsbyLocation, getAdsbyAccount,
        // getAdsbyRegion, getFavoritesbyAccount and getPromoPosts read and write the same row when
        // given the same nameList.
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
                    // The log line repeats the call without the domain, chain id or key.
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
                            try {
                                Gson gson = new Gson();
                                AdsJsBean adsJsBean = gson.fromJson(message, AdsJsBean.class);
                                List<AdsJsBean.ResultBean> result = adsJsBean.getResult();
                                List<Relation> relationList = new ArrayList<>();
                                List<Chat> chatList = new ArrayList<>();
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        Chat chat = new Chat();
                                        // Each ad's id is trimmed and its balance and owner
                                        // copied; its data text is parsed as a JSON object with
                                        // the keys Title, Message, ExtraInfo, PageUrl, Points,
                                        // FileUrl, Lat and Log.
                                        chat.EOS_ADROLLING_CHAIN_ITEM_ID = result.get(i).getId().trim();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_BALANCE = result.get(i).getBalance();
                                        chat.EOS_ADROLLING_ITEM_CHAIN_OWNER = result.get(i).getOwner();
                                        chat.m_LastName = result.get(i).getOwner();
                                        String data = result.get(i).getData();
                                        JSONObject object = new JSONObject(data);
                                        chat.Title = object.optString("Title");
                                        chat.Message = object.optString("Message");
                                        // The stored ExtraInfo gets #onChain= and the contract
                                        // appended after a space.
                                        chat.ExtraInfo = object.optString("ExtraInfo") + " #onChain=" + contractName;
                                        chat.PageUrl = object.optString("PageUrl");
                                        // optString gives an empty string for a missing key, and
                                        // Long.parseLong or Double.parseDouble throw on it, so one
                                        // ad missing Points, Lat or Log fails the whole list
                                        // through the catch below.
                                        chat.Points = Long.parseLong(object.optString("Points"));
                                        chat.FileUrl = object.optString("FileUrl");
                                        chat.Lat = Double.parseDouble(object.optString("Lat"));
                                        chat.Log = Double.parseDouble(object.optString("Log"));

                                        // Lifetime timer*1000; empty lists are not cached.
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000L);
                                        relationList.add(relation);
                                        chatList.add(chat);
                                    }
                                }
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

    /**
     * Sends the same get_posts_by_location request as getAdsbyLocation and maps the answer the
     * same way, with the same nameList-only key.
     */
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
                    // The same three coordinates are inserted as numbers through String.valueOf.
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
                                        chat.Points = Long.parseLong(object.optString("Points"));
                                        chat.FileUrl = object.optString("FileUrl");
                                        chat.Lat = Double.parseDouble(object.optString("Lat"));
                                        chat.Log = Double.parseDouble(object.optString("Log"));
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000L);
                                        relationList.add(relation);
                                        chatList.add(chat);
                                    }
                                }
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


    /**
     * Lists ads posted by AccountName, up to limit; getList calls it for type 102 with posType 55
     * and a forced reload.
     */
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
                    // get_posts_by_account receives the account quoted and limit as a number.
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
                                        chat.Points = Long.parseLong(object.optString("Points"));
                                        chat.FileUrl = object.optString("FileUrl");
                                        chat.Lat = Double.parseDouble(object.optString("Lat"));
                                        chat.Log = Double.parseDouble(object.optString("Log"));
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000L);
                                        relationList.add(relation);
                                        chatList.add(chat);
                                    }
                                }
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
        final String cacheKey = getCacheKey(list);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // The cache hit returns early, so the WebView is built only on a miss or when
        // middleServices is true.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(context)) && !middleServices) {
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

                // get_posts_by_region receives AccountName quoted and limit as a number.
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").get_posts_by_region(" + jsString(AccountName) + "," + limit + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').get_posts_by_region('" + AccountName + "'," + limit + ")");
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
                    // A failure answer returns at once after the callback and teardown, skipping
                    // the parse.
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
                                chat.Points = Long.parseLong(object.optString("Points"));
                                chat.FileUrl = object.optString("FileUrl");
                                chat.Lat = Double.parseDouble(object.optString("Lat"));
                                chat.Log = Double.parseDouble(object.optString("Log"));
                                resultChats.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000));
                                chatList.add(chat);
                            }
                        }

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
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Asks adrolling for the favorites of AccountName; getList reaches this for type
                // 103 with posType 55, with middle forced to true.
                String js = "javascript: EosSdk.use('" + AppConfiguration.get().chainDomain + "','" + AppConfiguration.get().ChainID + "'," + jsString(pvk) + ").adrolling(" + jsString(contractName) + ").get_favorites_by_account(" + jsString(AccountName) + "," + limit + ")";
                Log.i("ChainUtil", "adrolling('" + contractName + "').get_favorites_by_account('" + AccountName + "'," + limit + ")");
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
                    // Failure is a leading error: or an Error: anywhere; otherwise the answer is
                    // parsed as ads.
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
                                chat.Points = Long.parseLong(object.optString("Points"));
                                chat.FileUrl = object.optString("FileUrl");
                                chat.Lat = Double.parseDouble(object.optString("Lat"));
                                chat.Log = Double.parseDouble(object.optString("Log"));
                                resultChats.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000));
                                chatList.add(chat);
                            }
                        }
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
                // get_promo_posts receives only the region, quoted.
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
                    // Same narrow failure test and early return as the other ad readers.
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
                                chat.Points = Long.parseLong(object.optString("Points"));
                                chat.FileUrl = object.optString("FileUrl");
                                chat.Lat = Double.parseDouble(object.optString("Lat"));
                                chat.Log = Double.parseDouble(object.optString("Log"));
                                resultChats.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(timer) * 1000));
                                chatList.add(chat);
                            }
                        }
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
        // Posts an ad signed with pvk. No timeout helper is armed, so the callback comes only from
        // a LOG answer.
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // String fields are quoted, while share, lat and lon go in as numbers through
                // String.valueOf, e.g. 5, 1.5 and 2.0; a null among them becomes the JavaScript
                // null.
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
                    // Plain substring test on the answer.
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
    public static void favoriteAds(String contractName, String pvk, String accountName, String itemId, final StateCallback callback) {
        // Marks an ad as a favorite for accountName, signed with pvk; no timeout helper is armed.
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // adrolling.favorite receives the account and the item id, both quoted.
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
        // Removes an ad for accountName, signed with pvk; same shape and outcome rules as
        // favoriteAds.
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the adrolling method name differs from favoriteAds.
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
        // Undoes a favorite on an ad; same shape and outcome rules as favoriteAds.
        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // adrolling.unfavorite receives the account and the item id, both quoted.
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
     * Lists zodiacs with one symbol, up to 1000, keyed only by distance, so getList's type 103
     * uses &radius=103.0, the row searchlocalConstellation reads. cybAccountID times 1000 is the
     * cache lifetime, so it must be numeric text.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static private void getHoroscopeBySymbol(final String chainName, final String ownAccountName, final String ownChainUid,
                                            final String pvk, final boolean refresh, final String cybAccountID, final int symbol,
                                            int levelMin, Double distance, final ChainListCallback callback) {
        final TimeOutHelper timeOutHelper = new TimeOutHelper();
        List<NameValue> param = NameValue.list();
        // distance is a Double, so 103.0 keeps its decimal point in the key.
        param.add(new NameValue("radius", distance));
        String key = getCacheKey(param);
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        // A valid row, or any row while offline, is served unless refresh is true.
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
            webView.loadUrl(keyUrl);


            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The script runs only after the SDK page has loaded, because EosSdk does not
                    // exist before that. Every string argument goes through jsEscape. The symbol
                    // is an int, so it is inserted without quotes.
                    String temp = "javascript: "
                            + "EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(pvk) + "').zodiac('" + jsEscape(chainName) + "').get_zodiac_by_symbol(" + symbol + ",1000)"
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
                        // Inverted form of the narrow test: only an answer without a leading
                        // error: and without Error: is parsed.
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
                                        chat.Type = 81;
                                        // SubType is the symbol plus 24, and level + 0d turns the
                                        // level into a double for Radius.
                                        chat.SubType = listData.get(i).getSymbol() + 24;
                                        chat.Radius = listData.get(i).getLevel() + 0d;
                                        chat.ExtraInfo = "#gene=" + listData.get(i).getGene() + "#onchain=" + chainName;
                                        chat.CreateTime = Long.parseLong(listData.get(i).getBirth());
                                        chat.m_LastName = listData.get(i).getOwner();
                                        String data = listData.get(i).getData();
                                        JSONObject dataJSONObject = new JSONObject(data);
                                        chat.Title = dataJSONObject.optString("name");
                                        chat.Message = dataJSONObject.optString("description");
                                        Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, new Gson().toJson(chat), Long.valueOf(cybAccountID) * 1000);
                                        relationList.add(relation);
                                        chats.add(chat);
                                    }
                                }
                                // Only non-empty lists are cached.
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
     * Fetches the latest posts from limitId in channelId, fills callback list 2 filtered by type,
     * and caches every post, filtered or not, under the searchApi key for 60000, which
     * searchLocalStory reads back. It always queries the chain; oldcache is used only for the
     * cache write.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static public void searchApi(String chainName, final String ownAccountName, final String chainKey, final String limitId, final int channelId, final String type, final CommandCallback callback) {
        final Gson gson = new Gson();
        final List<NameValue> param = NameValue.list();
        param.add(new NameValue("action", "searchApi"));
        param.add(new NameValue("nameList", ownAccountName));
        final String key = getCacheKey(param);
        // The key holds action searchApi and the account as nameList, so one row per account.
        final Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();

        final WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // limitId is quoted; channelId is an int inserted as a number.
                String temp = "javascript: "
                        + "EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(chainKey) + "').story('" + jsEscape(chainName) + "').get_latest_posts('" + jsEscape(limitId) + "'," + channelId + ")";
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
                                    // BigInteger keeps the low 64 bits of ids beyond the long
                                    // range; Title keeps the exact text.
                                    BigInteger bigInteger = new BigInteger(resultBeen.get(i).getId());
                                    chat.ID = bigInteger.longValue();
                                    chat.m_LastName = resultBeen.get(i).getOwner();
                                    chat.Title = resultBeen.get(i).getId();
                                    if (!TextUtils.isEmpty(resultBeen.get(i).getRefid()) && !resultBeen.get(i).getRefid().equals("0")) {
                                        chat.Address = resultBeen.get(i).getRefid();
                                    }
                                    chat.FollowingID = Long.valueOf(String.valueOf(resultBeen.get(i).getChannelid()));
                                    chat.ExtraInfo = "#" + "onchain=" + chainName;
                                    chat.Type = 83;
                                    chat.Radius = 7.0;
                                    msg = resultBeen.get(i).getMsg();
                                    if (!TextUtils.isEmpty(msg)) {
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
                                    // null for temp, and such a post passes only the empty type
                                    // filter.
                                    EosHotNewsBean temp = gson.fromJson(chat.Message, EosHotNewsBean.class);
                                    if (TextUtils.isEmpty(type)) {
                                        callback.getList(2).add(chat);
                                    } else if (type.equals("localPhoto") && temp != null && !TextUtils.isEmpty(temp.getImage_url())) {
                                        chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=33";
                                        callback.getList(2).add(chat);
                                    } else if (type.equals("localVideo") && temp != null && !TextUtils.isEmpty(temp.getVideo_url())) {
                                        chat.ExtraInfo = chat.ExtraInfo + " #onChainStyle=33";
                                        callback.getList(2).add(chat);
                                    }
                                    // 1 * 60000L is a fixed lifetime of 60000 for each relation.
                                    Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, gson.toJson(chat), 1 * 60000L);
                                    relationList.add(relation);
                                }
                            }

                            if (relationList.size() > 0)
                                DaoCore.saveCacheItem(key, oldcache, relationList, 1 * 60000L);

                            // ret 1 signals success to the CommandCallback; the failure paths
                            // below set 0 before calling it.
                            callback.ret = 1;
                            callback.callback();
                            webViewDestroy(webView);
                        } catch (Exception e) {
                            // Any exception while mapping, such as a bad id, reports ret 0 and
                            // skips the cache write.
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
     * Transfers the zodiac identified by exchangeOwnId from ownAccountName to exchangeAccountName
     * through the zodiac module for chainName.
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
                // All five values go through jsEscape inside single quotes.
                String temp = "javascript: "
                        + "EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(ownChainUid) + "').zodiac('" + jsEscape(chainName) + "').transfer('" + jsEscape(ownAccountName) + "','" + jsEscape(exchangeAccountName) + "','" + jsEscape(exchangeOwnId) + "')"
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
                    // Plain substring test; the callback gets only the outcome.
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
     * Searches users by keyword through social.search_user and files each hit into callback list 0
     * as an Event: name as LastName, uri parsed as AccountID, referredby after #onChain=, and
     * Radius 101.0. No timeout helper is armed.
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
                String safeKeyword = jsEscape(keyword);
                String temp = "javascript: "
                        + "EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(chainKey) + "').social('" + jsEscape(chainName) + "').search_user('" + safeKeyword + "')";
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
                    // Only an answer without a leading error: and without Error: is parsed.
                    if (!str.startsWith("error:") && !str.contains("Error:")) {
                        try {
                            Gson gson = new Gson();
                            UsersBean bean = gson.fromJson(str, UsersBean.class);
                            List<UsersBean.ResultBean> resultBeen = bean.getResult();
                            if (resultBeen != null && resultBeen.size() > 0) {
                                for (UsersBean.ResultBean resultBean : resultBeen) {
                                    Event event = new Event();
                                    event.LastName = resultBean.getName();
                                    // A uri that is not long text throws inside the try, so the
                                    // whole search reports ret 0.
                                    event.AccountID = Long.valueOf(resultBean.getUri());
                                    event.TransferInfo = "#onChain=" + resultBean.getReferredby();
                                    event.Radius = 101.0;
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
     * Cache-only counterpart of searchApi: rebuilds its key for the same account and, while the
     * row is valid or the device is offline, files the stored posts into list 2 unfiltered. ret is
     * 1 either way, so an empty list with ret 1 means nothing usable was cached.
     */
    static public void searchLocalStory(String ownAccountName, final CommandCallback callback) {
        Gson gson = new Gson();
        List<NameValue> param = NameValue.list();
        param.add(new NameValue("action", "searchApi"));
        param.add(new NameValue("nameList", ownAccountName));
        String key = getCacheKey(param);
        Cache oldcache = (Cache) new Select().from(Cache.class).where("key=?", key).executeSingle();
        // Unlike the loaders, an expired row on an online device is not read and no request is
        // made.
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
     * Reads the radius 103.0 row that getHoroscopeBySymbol writes for getList's type 103.
     * chainName is not part of the key, so one row serves any chain name.
     */
    static public void searchlocalConstellation(String chainName, CommandCallback callback) {
        Gson gson = new Gson();
        List<NameValue> param = NameValue.list();
        // The Double 103.0 prints as 103.0 in the key, matching the Double getList passes to
        // getHoroscopeBySymbol.
        param.add(new NameValue("radius", Double.valueOf(103.0)));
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
     * Loads the messages of one chat room and maps id, sender, text and ctime into Chat objects;
     * nothing is cached.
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
                // The room's account name and id are both sent as quoted strings; cybUId fills the
                // third EosSdk.use slot.
                String temp = "javascript: "
                        + "EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(cybUId) + "').chat('" + jsEscape(chainName) + "').get_room_messages('" + jsEscape(cybAccountName) + "','" + jsEscape(cybAccountId) + "')";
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
                        // A missing or empty result gives an empty success list.
                        ChatRoomMessage chatRoomMessage = new Gson().fromJson(str, ChatRoomMessage.class);
                        List<ChatRoomMessage.ResultBean> list = chatRoomMessage.getResult();
                        List<Chat> objectList = new ArrayList<>();
                        if (list != null && list.size() > 0) {
                            for (ChatRoomMessage.ResultBean resultBean : list) {
                                Chat chat = new Chat();
                                chat.Title = resultBean.getId();
                                chat.m_LastName = resultBean.getFrom();
                                chat.Message = resultBean.getMsg();
                                // ctime goes through its string form into Long.parseLong, so
                                // non-numeric text would throw inside this callback.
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
     * Posts a message to a chat room. The message text goes through jsEscape, so quotes and line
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
                String safeMessage = jsEscape(message);
                String temp = "javascript: "
                        + "EosSdk.use('" + jsEscape(AppConfiguration.get().chainDomain) + "','" + jsEscape(AppConfiguration.get().ChainID) + "','" + jsEscape(cybUId) + "').chat('" + jsEscape(chainName) + "').send('" + jsEscape(cybAccountName) + "','" + jsEscape(cybAccountId) + "','" + safeMessage + "')"
                        ;
                webView.loadUrl(temp);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The timer reports failure only while the page is still loading.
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
                // Only a LOG answer or an ERROR message ends the request; each cancels the timer
                // first.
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
