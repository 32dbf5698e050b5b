/*
 * Builds OkHttp requests to the web service and holds the shared client they go through. init must
 * run first: it stores the context used for the language header, the Gson used to log POST
 * parameters, and creates the client with 25-second timeouts, an in-memory cookie jar and a gzip
 * interceptor. Every request carries the same user-agent, language and gzip headers, and the
 * identification fields udid, gid and lg go in the query, which CodeUtil.getSigatureUrl turns into
 * the final url. GET puts the caller's parameters in the query; POST sends them as a form body.
 * All state is static, so every instance shares one client and one cookie list.
 */
package com.garmeren.android.httpproxy;

import android.content.Context;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @desc http请求底层工具类
 */
public class BaseProxy {

    private static final String TAG = "HttpProxy";
    /**
     * Path appended to every server host to form the endpoint.
     */
    protected static final String SERVICE_API = "/prg/webservice";
    protected static final int API_SERVICE = 0;
    protected static final int METHOD_GET = 0;
    protected static final int METHOD_POST = 1;

    /**
     * Selects which udid and gid pair parseUrl puts in the query.
     */
    protected static final int API_NORMAL = 0;
    protected static final int API_CDN = 1;

    protected static Context mContext;
    protected static Gson gson;
    /**
     * In-memory cookies kept by the client's jar; null means none.
     */
    protected static List<Cookie> cookies;
    protected static OkHttpClient client;

    public static void init(Context context) {
        mContext = context;
        gson = new Gson();
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Also installs a process-wide default CookieHandler; the OkHttp client keeps its own
        // cookies through the jar below.
        CookieHandler.setDefault(cookieManager);
        // Added as a network interceptor, the gzip handler sees the raw body; because
        // accept-encoding is set by hand on each request, OkHttp leaves gzip decoding to it.
        client = new OkHttpClient.Builder().connectTimeout(25000, TimeUnit.MILLISECONDS).readTimeout(25000, TimeUnit.MILLISECONDS).writeTimeout(25000, TimeUnit.MILLISECONDS).addNetworkInterceptor(new GzipInterceptor()).cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
                // A new cookie replaces the kept one of the same name, domain and path; expired
                // ones drop. clearCookie() forgets them all.
                List<Cookie> kept = new ArrayList<>();
                for (Cookie old : cookies == null ? new ArrayList<Cookie>() : cookies) {
                    boolean replaced = false;
                    for (Cookie cookie : newCookies) {
                        // Once any new cookie matches, replaced stays true.
                        replaced |= cookie.name().equals(old.name()) && cookie.domain().equals(old.domain()) && cookie.path().equals(old.path());
                    }
                    if (!replaced && old.expiresAt() > System.currentTimeMillis()) {
                        kept.add(old);
                    }
                }
                for (Cookie cookie : newCookies) {
                    if (cookie.expiresAt() > System.currentTimeMillis()) {
                        kept.add(cookie);
                    }
                }
                // A new list is assigned rather than the old one being edited in place.
                cookies = kept;
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // Only the kept cookies whose domain, path and secure flag match the url are sent.
                List<Cookie> matching = new ArrayList<>();
                for (Cookie cookie : cookies == null ? new ArrayList<Cookie>() : cookies) {
                    if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                        matching.add(cookie);
                    }
                }
                return matching;
            }
        }).build();
    }

    /**
     * 清除cookie
     */
    public void clearCookie() {
        // Static, so this clears cookies for every request made through the shared client; the jar
        // treats null as empty.
        cookies = null;
    }

    /**
     * params must already be a query string, and its values are not encoded here; e.g. "a=1"
     * becomes "a=1&gid=G&udid=U&lg=L", with the configured values, before getSigatureUrl combines
     * it with the endpoint.
     */
    protected Request getUrlRequest(String params) {
        String url = AppConfiguration.get().getProtocol() + getServerSite() + SERVICE_API;
        Request.Builder builder = new Request.Builder()
                .addHeader("User-Agent", "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1")
                .addHeader("accept-language", SystemUtil.getLanguage(mContext))
                .addHeader("accept-encoding", "gzip");
        params += "&gid=" + AppConfiguration.get().GID;
        params += "&udid=" + AppConfiguration.get().UDID;
        params += "&lg=" + SystemUtil.getLanguage(mContext);
        url = CodeUtil.getSigatureUrl(url, params);
        CLog.i(TAG, "request: " + url);
        builder.url(url);
        return builder.build();
    }

    protected Request getNormalRequest(int method, List<NameValue> parameters) {
        return getRequest(getServerSite(), method, API_NORMAL, parameters);
    }

    protected Request getCDNRequest(int method, List<NameValue> parameters) {
        return getRequest(getCDNServer(), method, API_CDN, parameters);
    }

    protected Request getNormalRequest(int method, boolean forceRefresh, List<NameValue> parameters) {
        return getRequest(getServerSite(), method, API_NORMAL, forceRefresh, parameters);
    }

    protected Request getCDNRequest(int method, boolean forceRefresh, List<NameValue> parameters) {
        return getRequest(getCDNServer(), method, API_CDN, forceRefresh, parameters);
    }

    protected Request getRequest(String serverUrl, int method, int apiType, List<NameValue> parameters) {
        return getRequest(serverUrl, method, apiType, false, parameters);
    }

    /**
     * forceRefresh adds Cache-Control max-age=0. GET puts the parameters in the query; POST keeps
     * only udid, gid and lg in the query and sends each non-null parameter as a form field after a
     * fixed name=value pair.
     */
    protected Request getRequest(String serverUrl, int method, int apiType, boolean forceRefresh, List<NameValue> parameters) {
        String url = AppConfiguration.get().getProtocol() + serverUrl + SERVICE_API;
        Request.Builder builder = new Request.Builder()
                .addHeader("User-Agent", "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1")
                .addHeader("accept-language", SystemUtil.getLanguage(mContext))
                .addHeader("accept-encoding", "gzip");
        if (forceRefresh) {
            builder.addHeader("Cache-Control", "max-age=0");
        }
        if (method == METHOD_GET) {
            url = parseUrl(apiType, url, parameters);
            CLog.i(TAG, "request: " + url);
        } else {
            url = parseUrl(apiType, url, null);
            CLog.i(TAG, "request: " + url);
            CLog.i(TAG, "parameters: " + gson.toJson(parameters));
            FormBody.Builder build = new FormBody.Builder().add("name", "value");
            for (NameValue parameter : parameters) {
                if (parameter.value == null) {
                    continue;
                }
                build.add(parameter.name, parameter.value.toString());
            }
            builder.post(build.build());
        }
        builder.url(url);
        return builder.build();
    }

    protected String getServerSite() {
        return AppConfiguration.get().getApiDomain();
    }

    protected String getCDNServer() {
        return AppConfiguration.get().getApiDomainCDN();
    }

    /**
     * Query order is udid, gid (added only when GID is set, in both branches, though the CDN
     * branch sends getCdnGid), lg, then each non-null parameter URL-encoded as UTF-8; e.g. q="a b"
     * adds "&q=a+b". Returns null if encoding throws.
     */
    private String parseUrl(int apiType, String apiServer, List<NameValue> parameters) {
        String url;
        if (apiType == API_NORMAL) {
            url = "udid=" + AppConfiguration.get().UDID;
            if (AppConfiguration.get().GID != null) {
                url += "&gid=" + AppConfiguration.get().GID;
            }
        } else {
            url = "udid=" + AppConfiguration.get().getCdnUdid();
            if (AppConfiguration.get().GID != null) {
                url += "&gid=" + AppConfiguration.get().getCdnGid();
            }
        }
        url += "&lg=" + SystemUtil.getLanguage(mContext);
        if (parameters != null && parameters.size() > 0) {
            try {
                for (NameValue parameter : parameters) {
                    if (parameter.value == null) {
                        continue;
                    }
                    url += "&" + parameter.name + "=" + URLEncoder.encode(parameter.value.toString(), "UTF-8");
                }
            } catch (Exception e) {
                return null;
            }
        }
        // The endpoint and the query are passed separately to getSigatureUrl, whose result is the
        // url used.
        url = CodeUtil.getSigatureUrl(apiServer, url);
        return url;
    }

    /**
     * Key built from the non-null parameters alone, encoded as in parseUrl, with each pair led by
     * "&": [a=1, b="x y"] gives "&a=1&b=x+y". No parameters give "", and an encoding failure gives
     * null; udid, gid and lg are not part of it.
     */
    public String getCacheKey(List<NameValue> parameters) {
        StringBuffer stringBuffer = new StringBuffer();
        if (parameters != null && parameters.size() > 0) {
            try {
                for (NameValue parameter : parameters) {
                    if (parameter.value == null) {
                        continue;
                    }
                    stringBuffer.append("&");
                    stringBuffer.append(parameter.name);
                    stringBuffer.append("=");
                    stringBuffer.append(URLEncoder.encode(parameter.value.toString(), "UTF-8"));
                }
                return stringBuffer.toString();
            } catch (Exception e) {
                return null;
            }
        }
        return "";
    }

    /**
     * Reads each body fully into memory, so a large response is held whole.
     */
    static class GzipInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            // Every non-301 body is read (gunzipped when the server gzipped it) and re-labelled as
            // UTF-8 JSON, no longer gzipped; a body that can't be read fails the call.
            if (originalResponse.code() != 301) {
                // Gunzips only when Content-Encoding is gzip, compared case-insensitively.
                String result = byteStream2UTF8String(originalResponse.body().byteStream(), "gzip".equalsIgnoreCase(originalResponse.header("Content-Encoding")));
                ResponseBody newBody = ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), result);
                // The original body has been fully read by now and is closed before the
                // replacement is returned.
                originalResponse.body().close();
                // Content-Encoding is removed because the new body is already decoded.
                return originalResponse.newBuilder().removeHeader("Content-Encoding").body(newBody).build();
            }
            return originalResponse;
        }

        /**
         * Copies the stream in 256-byte chunks until read returns -1, then decodes the bytes as
         * UTF-8 whatever charset the server declared; a null stream gives null.
         */
        private static String byteStream2UTF8String(InputStream in, boolean gzipped) throws IOException {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // extract
                InputStream gzin = gzipped ? new GZIPInputStream(in) : in;
                byte[] buffer = new byte[256];
                int n = 0;
                while ((n = gzin.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // fails the call; OkHttp would send the request again on a plain IOException here
                throw new ProtocolException("response body: " + e);
            } finally {
                // Closes the underlying stream whether the copy succeeded or failed.
                in.close();
            }
            String result = new String(out.toByteArray(), Charset.forName("UTF-8"));
            // Logs the whole decoded body.
            CLog.i(TAG, "response: " + result);
            return result;
        }
    }
}
