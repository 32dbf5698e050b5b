package com.garmeren.android.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.garmeren.android.AppConfiguration;

import java.nio.charset.Charset;

/**
 * Signing of the web service's requests, and the encryption of keys kept on the device.
 *
 * A secret is kept as CryptLib text of 16 random characters followed by the secret, so that it
 * reads back without its IV (a wrong IV only changes the first block).
 */
public class CodeUtil {
    private static final String TAG = "CodeUtil";

    /**
     * The request URL: url?params&sig=<MD5 of params>, so that the server sees the parameters
     * arrived whole.
     */
    public static String getSigatureUrl(String url, String params) {
        // The signature covers params exactly as given; any change after signing, even
        // re-encoding, breaks the match.
        return url + "?" + params + "&sig=" + CryptLib.md5(params);
    }

    /**
     * The name a URL is cached under (the MD5 of the URL, in hex).
     */
    public static String enCodeUrl(String url) {
        // Always 32 hex characters, whatever the length of the URL.
        return CryptLib.md5(url);
    }

    public static String encodeSecret(String passPhrase, String value) {
        // Null in, null out; an encryption error also gives null.
        if (value == null) {
            return null;
        }
        try {
            // The 16-character prefix is one AES block in UTF-8, so decoding with any IV loses
            // only the prefix.
            return new CryptLib().encryptSimple(CryptLib.generateRandomIV(16) + value, passPhrase, CryptLib.generateRandomIV(16));
        } catch (Exception e) {
            CLog.e(TAG, "encodeSecret: " + e);
            return null;
        }
    }

    /**
     * The secret that encodeSecret kept with the same pass phrase; "" when it can't be read.
     */
    public static String decodeSecret(String passPhrase, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            // The IV is random on purpose: only the first block depends on it, and that block is
            // cut off below.
            String text = new CryptLib().decryptSimple(value, passPhrase, CryptLib.generateRandomIV(16));
            // Text shorter than the prefix reads as empty.
            return text.length() >= 16 ? text.substring(16) : "";
        } catch (Exception e) {
            CLog.e(TAG, "decodeSecret: " + e);
            return "";
        }
    }

    /**
     * A key kept on the device, encrypted under the app's name.
     */
    public static String encrypt(String value) {
        return encodeSecret(AppConfiguration.get().APP, value);
    }

    public static String decrypt(String value) {
        return decodeSecret(AppConfiguration.get().APP, value);
    }

    /**
     * The S3 secret as the server's settings carry it (Base64); "" when there is none.
     */
    public static String decodeS3Secret(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            // Text that isn't valid Base64 is taken as the secret itself.
            return value;
        }
    }
}
