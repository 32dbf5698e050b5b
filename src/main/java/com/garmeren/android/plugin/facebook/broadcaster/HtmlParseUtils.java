package com.garmeren.android.plugin.facebook.broadcaster;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a web page (a Facebook video page, whose HTML names the stream's redirect address).
 */
public class HtmlParseUtils {

    /**
     * One shared client for every call, so connections are reused between pages.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * The HTML of the page at url, asked for as a phone's browser would.
     */
    public static String getHtml(String url) throws IOException {
        Request request = new Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 Mobile Safari/537.36")
                .build();
        // Synchronous: blocks the calling thread until the reply comes, so keep it off the main
        // thread.
        Response response = CLIENT.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            // Frees the connection whether the body was read or an error was thrown.
            response.close();
        }
    }
}
