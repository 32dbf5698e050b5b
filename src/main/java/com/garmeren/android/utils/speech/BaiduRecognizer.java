/*
 * Turns an audio file into text by posting its bytes to a remote speech-recognition endpoint. The
 * public recognize call first makes sure an access token exists, then reads the whole file into
 * memory and hands it to the private overload. That overload posts the raw bytes and returns the
 * first entry of the reply's result array. parseResponse serves both the token request and the
 * recognition request.
 */
package com.garmeren.android.utils.speech;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduRecognizer {
    private final String serverURL = "https://vop.baidu.com/server_api";
    private Context context;
    private String token = "";
    private final String apiKey = "YOUR_API_KEY";
    private final String secretKey = "YOUR_SECRET_KEY";
    /**
     * Client id sent with every request, fixed per instance as the creation time in milliseconds.
     */
    private final String cuid = System.currentTimeMillis() + "";

    public BaiduRecognizer(Context context) {
        this.context = context;
    }

    //获取百度的语音识别所需的token
    private boolean getToken() throws Exception {
        String getTokenURL = "https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials" + "&client_id=" + apiKey + "&client_secret=" + secretKey;
        HttpURLConnection conn = (HttpURLConnection) new URL(getTokenURL).openConnection();
        String accessToken = new JSONObject(parseResponse(conn)).getString("access_token");
        token = accessToken;
        return !TextUtils.isEmpty(accessToken);
    }

    //用户接口
    public String recognize(String inFile, String language) throws Exception {

        // The token is kept in the field, so only a call that finds it empty makes the token
        // request.
        if ((TextUtils.isEmpty(token)) && !getToken()) {
            CLog.e("Recogize", "Get token failed");
            return null;
        }

        return recognize(loadFile(new File(inFile)), language);
    }

    private String recognize(byte[] speech, String language) throws Exception {
        if (TextUtils.isEmpty(language)) {
            // With no language given, the first two characters of the device language are used,
            // e.g. a value starting "zh" gives "zh".
            language = SystemUtil.getLanguage(context).substring(0, 2);
        }
        String getRequest = serverURL + "?cuid=" + cuid
                + "&token=" + token
                + "&lan=" + language;
        // Logs the request URL without the token.
        CLog.e("BaiduRecognizer", serverURL + "?cuid=" + cuid + "&lan=" + language);
        HttpURLConnection conn = (HttpURLConnection) new URL(getRequest).openConnection();
        conn.setRequestMethod("POST");
        // The body is declared as raw PCM at 8000 samples per second, so the file must already
        // hold audio in that form.
        conn.setRequestProperty("Content-Type", "audio/pcm; rate=8000");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        dos.write(speech);
        dos.flush();
        dos.close();
        String response = parseResponse(conn);
        JSONObject json = new JSONObject(response);
        if (json.has("result")) {
            JSONArray results = json.getJSONArray("result");
            // Only the first result is returned; an absent or empty result array gives null.
            if (results.length() > 0)
                return results.getString(0);
        }
        return null;

    }

    private byte[] readFromInputStream(InputStream in) throws IOException {
        // The buffer size comes from available(), which for a FileInputStream is the bytes left in
        // the file, e.g. a 16000-byte file gives a 16000-byte array; a stream that ends early
        // raises an IOException.
        int len = in.available();
        byte[] data = new byte[len];
        int offset = 0;
        while (offset < len) {
            int read = in.read(data, offset, len - offset);
            if (read < 0)
                break;
            offset += read;
        }

        if (offset < len) {
            in.close();
            throw new IOException("Could not completely read input stream ");
        }
        in.close();
        return data;
    }

    private byte[] loadFile(File file) throws IOException {
        return readFromInputStream(new FileInputStream(file));
    }

    private String parseResponse(HttpURLConnection conn) throws Exception {
        // Any status other than 200 yields an empty string without reading the body, and the
        // callers' JSONObject constructors then throw on it.
        if (conn.getResponseCode() != 200)
            return "";
        InputStream is = conn.getInputStream();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuffer response = new StringBuffer();
        while ((line = rd.readLine()) != null) {
            response.append(line);
            // Lines are joined with a carriage return, which JSON parsing treats as whitespace.
            response.append('\r');
        }
        rd.close();
        JSONObject json = new JSONObject(response.toString());
        // Keep the access token out of the log
        json.remove("access_token");
        CLog.i("BaiduSpeech2Text", json.toString(4));
        return response.toString();
    }

}
