package com.garmeren.android.eos.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.eos.bean.Balance;
import com.garmeren.android.eos.bean.ChainInfo;
import com.garmeren.android.eos.bean.Key;
import com.garmeren.android.eos.bean.PublicKey;
import com.garmeren.android.eos.bean.Sign;
import com.garmeren.android.eos.bean.UserInfo;
import com.garmeren.android.eos.callback.BalanceCallback;
import com.garmeren.android.eos.callback.KeyAccountCallback;
import com.garmeren.android.eos.callback.KeyChainCallback;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.PublicKeyCallback;
import com.garmeren.android.eos.callback.SignChainCallback;
import com.garmeren.android.eos.callback.SignConfirmCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.eos.callback.TransferCallback;
import com.garmeren.android.widget.AdvancedWebView;
import com.google.gson.Gson;
import java.util.List;

// Static helpers that run EOS chain requests (chain info, signing, keys, profiles, balances
// and transfers) inside a hidden WebView.
public class ChainUtil {

    private static final String TAG = "ChainUtil";

    private static Context context;
    private static String keyUrl = "file:///android_asset/www/index.html";

    public static void init(Context context) {
        ChainUtil.context = context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void loadChainInfo(StateCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The chain call is injected only after the asset page has finished loading, since
                // EosSdk is defined by that page.
                webView.loadUrl("javascript:EosSdk.utils.get_chain_info(" + jsString(AppConfiguration.get().chainDomain) + ")");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Arms a 15-unit timeout each time a page starts loading. It fires a failure only
                // if the page never reached 100% progress, so a page that loaded but whose script
                // never logs is not reported by this timer.
                timeOutHelper.setTimeOut(15, new TimeOutListener() {
                    @Override
                    public void TimeOutCallBack() {
                        // The progress check keeps the timeout from reporting failure once the
                        // page is fully loaded; the console handler is then the only path that
                        // answers.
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
                // The page script reports its result through console.log. Only LOG-level messages
                // count here, so a script error at another level leaves the caller waiting on the
                // timeout alone.
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
                    timeOutHelper.cancel();
                    String massage = consoleMessage.message();
                    // Any message containing "error" or "Error" is treated as failure, including a
                    // successful JSON result that happens to contain that word.
                    if (massage.contains("error") || massage.contains("Error")) {
                        callback.callback(false);
                    } else {
                        ChainInfo chainInfo = new Gson().fromJson(massage, ChainInfo.class);
                        // The chain id is stored and saved here; getProfile, getIsSigned,
                        // register, getKeyAccounts, getBalance and transferEos pass ChainID into
                        // EosSdk.use, so they depend on this having run first.
                        AppConfiguration.get().ChainID = chainInfo.getResult().getChain_id();
                        AppConfiguration.save();
                        callback.callback(true);
                    }
                    webViewDestroy(webView);
                }
                return true;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void sign(final String accountName, final String privateKey, SignChainCallback signChainCallback) {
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
                        signChainCallback.callback(false, null);
                    } else {
                        Sign sign = new Gson().fromJson(msg, Sign.class);
                        // The account name is persisted only after a successful sign, so a failed
                        // sign keeps the previously saved account.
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

                // The private key is passed as an escaped literal inside the javascript: URL;
                // jsString keeps quotes in it from breaking out of the string.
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

    private static String jsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Tears down a request's WebView after its single answer. Exceptions are swallowed so that a
     * view already destroyed, or torn down twice by the timeout and console paths, does not throw
     * into the caller.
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

    @SuppressLint("SetJavaScriptEnabled")
    public static void getProfile(final String accountName, ProfileChainCallback profileChainCallback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        WebView webView = new WebView(context);
        // Unlike the other methods, JavaScript is enabled before loadUrl here; both orders set it
        // before the page's scripts run because loading is asynchronous.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(keyUrl);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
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
                        // The raw message is returned on both outcomes so the caller can parse the
                        // account JSON or show the error text.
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
                        // An empty or missing account list counts as not signed even though the
                        // query itself succeeded.
                        if (users == null || users.size() <= 0) {
                            signConfirmCallback.callback(false, massage);
                        } else {
                            // Only the first account tied to the key is reported; further accounts
                            // are ignored.
                            signConfirmCallback.callback(true, users.get(0));
                        }
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    signConfirmCallback.callback(false, consoleMessage.message());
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
                            signConfirmCallback.callback(false, null);
                        }
                    }
                });
            }
        });
    }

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
                // The contract family is picked by substring of the contract name: names
                // containing "cybsocial" go to social, "cybcontact" to contact, and everything
                // else to relation, the only branch that uses type.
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
                        // Success requires a non-empty public key in the parsed result; a
                        // well-formed reply with an empty puk is reported as failure.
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
                        // A null or empty account list is reported as failure with no list, the
                        // same as a chain error.
                        if (users == null || users.size() <= 0) {
                            callback.callback(false, null);
                        } else {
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
                        callback.callback(true, balance.getResult());
                    }
                    webViewDestroy(webView);
                } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    // Unlike the other ERROR branches, this one cancels the timeout so a later
                    // timer cannot answer twice.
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
                // The balance is always read from the eosio.token contract.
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

    @SuppressLint("SetJavaScriptEnabled")
    public static void transferEos(String fromAddress, String toAddress, String amount, String info, TransferCallback callback) {
        TimeOutHelper timeOutHelper = new TimeOutHelper();
        // The private key is read from per-app storage keyed by the current account id; a missing
        // entry yields an empty string, which is still sent to the transfer call.
        String pvk = PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP).getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, "");

        WebView webView = new WebView(context);
        webView.loadUrl(keyUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only LOG messages resolve the transfer; an ERROR-level message is ignored and
                // the result then depends on the timeout.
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
                // Amount is passed as a string literal, so its formatting (for example precision
                // and symbol) is left to the caller and the SDK.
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
}
