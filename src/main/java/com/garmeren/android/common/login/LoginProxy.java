/*
 * Routes login, authorization and logout to a login plugin that PluginManager supplies by type,
 * and calls an authentication server over OkHttp for web login, QR token lookup and token checks.
 * Each plugin call stores the plugin in loginCore, so onActivityResult reaches whichever plugin
 * was used last. The three network methods build a fresh client with 15-second timeouts and
 * enqueue the call. They answer through the given callback on OkHttp's background thread and
 * report false on I/O failure or on any status other than 200. Static helpers build a numeric
 * order id and a hex MD5 string, and constant2plugin maps int codes to other int codes.
 */
package com.garmeren.android.common.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.PluginManager;
import com.garmeren.android.eos.callback.ProfileChainCallback;
import com.garmeren.android.eos.callback.StateCallback;
import com.garmeren.android.model.DataInfo;
import com.garmeren.android.model.TokenInfo;
import com.garmeren.android.utils.CryptLib;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LoginProxy {
    /**
     * Last plugin found by login, authorize or logout; it stays null until one of them finds a
     * plugin, and onActivityResult does nothing until then.
     */
    private LoginCore loginCore;

    /**
     * When PluginManager returns null for the type, nothing happens and loginCallback is never
     * invoked; any non-null result is cast to LoginCore.
     */
    public void login(int type, Activity activity, LoginCallback loginCallback) {
        Object object = PluginManager.pluginLogin(type);
        if (object != null) {
            loginCore = (LoginCore) object;
            loginCore.login(activity, loginCallback);
        }
    }

    public void authorize(int type, Activity activity, LoginCallback loginCallback) {
        Object object = PluginManager.pluginLogin(type);
        if (object != null) {
            loginCore = (LoginCore) object;
            loginCore.authorize(activity, loginCallback);
        }
    }

    public void logout(int type, Activity activity) {
        Object object = PluginManager.pluginLogin(type);
        if (object != null) {
            loginCore = (LoginCore) object;
            loginCore.logout(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginCore != null) {
            loginCore.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Encrypts salt + token-productId with key and a fresh random iv; e.g. token abc and productId
     * 42 give base abc-42, which gets the random salt prepended before encryption. A null
     * productId still concatenates, giving abc-null.
     */
    public void allowLoginToWeb(final String token, Long productId, final String key, final StateCallback callback) {
        Request.Builder builder = new Request.Builder();
        String base = token + "-" + productId;
        String salt = CryptLib.generateRandomIV(16);
        String iv = CryptLib.generateRandomIV(16);
        try {
            CryptLib cryptLib = new CryptLib();
            String encrypt = cryptLib.encryptSimple(salt + base, key, iv);
            HashMap<String, String> postMap = new HashMap<>();
            // The server receives the key only as its hex MD5 digest from md5 below, never the key
            // itself.
            postMap.put("id", md5(key));
            postMap.put("data", encrypt);
            Gson gson = new Gson();
            String postStr = gson.toJson(postMap);
            String url = AppConfiguration.get().authUrl("https://auth-api.example/v1/auth");
            builder.url(url);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postStr);
            builder.post(body);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15000, TimeUnit.MILLISECONDS)
                    .readTimeout(15000, TimeUnit.MILLISECONDS)
                    .writeTimeout(15000, TimeUnit.MILLISECONDS)
                    .build();
            Call call = client.newCall(builder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    callback.callback(false);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String str = response.toString();
                    if (response.code() == 200) {
                        callback.callback(true);
                    } else {
                        callback.callback(false);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from encryption or request setup are only logged, and in that case
            // callback is never invoked.
            e.printStackTrace();
        }
    }

    /**
     * Hashes the given value with CryptLib.md5 before appending it to the query, and passes the
     * token parsed from TokenInfo to callback.
     */
    public void qrLoginToken(String md5, final ProfileChainCallback callback) {
        Request.Builder builder = new Request.Builder();
        String url = AppConfiguration.get().authUrl("https://auth-api.example/v1/token?md5=") + CryptLib.md5(md5);
        builder.url(url);
        // Installs an accept-all CookieManager as the JVM-wide default CookieHandler on every
        // call, replacing any default set elsewhere in the process.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.callback(false, null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // A 200 without a body counts as failure, and responseBody.string() consumes the
                // body, so it can be read only once.
                if (response.code() == 200 && responseBody != null) {
                    String str = responseBody.string();
                    Gson gson = new Gson();
                    TokenInfo tokenInfo = gson.fromJson(str, TokenInfo.class);
                    callback.callback(true, tokenInfo.getToken());
                } else {
                    callback.callback(false, null);
                }
            }
        });
    }

    /**
     * Sends the token as a query value on a GET and reports success only when the status is 200
     * and the parsed DataInfo carries data, which is passed to callback.
     */
    public void checkToken(String token, final ProfileChainCallback callback) {
        Request.Builder builder = new Request.Builder();
        String url = AppConfiguration.get().authUrl("https://auth-api.example/v1/auth?token=") + token;
        builder.url(url);
        builder.get();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000, TimeUnit.MILLISECONDS)
                .build();
        Call call = client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.callback(false, null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (response.code() == 200 && responseBody != null) {
                    String string = responseBody.string();
                    Gson gson = new Gson();
                    DataInfo dataInfo = gson.fromJson(string, DataInfo.class);
                    // TextUtils.isEmpty treats both null and an empty string as empty, so a 200
                    // without data still reports false.
                    if (TextUtils.isEmpty(dataInfo.getData())) {
                        callback.callback(false, null);
                    } else {
                        callback.callback(true, dataInfo.getData());
                    }
                } else {
                    callback.callback(false, null);
                }
            }
        });
    }

    /**
     * Builds an order id from the digit 1 followed by the absolute hash of a random UUID string,
     * zero-padded to 15 digits; e.g. hash -123456789 becomes 123456789 and the id
     * 1000000123456789. Ids are random, so two calls can match when their hashes do.
     */
    @SuppressLint("DefaultLocale")
    public static String getOrderIdByUUId() {
        int hash = UUID.randomUUID().toString().hashCode();
        String str;
        if (hash < 0) {
            hash = -hash;
        }
        str = "1";
        str += String.format("%015d", hash);
        return str;
    }

    /**
     * Returns the MD5 of source's bytes in the platform default charset as lowercase hex, two
     * characters per byte; any exception, including one from a null source, is logged and null is
     * returned.
     */
    public static String md5(String source) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(source.getBytes());

            byte[] dg= messageDigest.digest();

            StringBuilder stringBuilder = new StringBuilder();
            // Iterating bytes as int sign-extends them, so adding 256 to negatives restores
            // 0..255; e.g. byte 0xF0 arrives as -16 and becomes 240, printed f0, while 10 gets a
            // leading zero and prints 0a.
            for (int b : dg) {
                if (b < 0) {
                    b += 256;
                }
                if (b < 16) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(b));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Maps 4 to 1 and 5 to 0, returns 2, 3 and 6 through 11 unchanged, and sends every other
     * input, such as 0, 1 or 12, to 5.
     */
    public int constant2plugin(int constant) {
        switch (constant) {
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 1;
            case 5:
                return 0;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            case 11:
                return 11;
        }
        return 5;
    }

}
