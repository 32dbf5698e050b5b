package com.garmeren.android.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS5 padding, keyed by the SHA-256 of a pass phrase, text in Base64: the
 * format of the QR sign-in exchange with the sign-in service and of the keys kept on the device.
 */
public class CryptLib {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public String encryptSimple(String plainText, String key, String iv) throws Exception {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decryptSimple(String cipherText, String key, String iv) throws Exception {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
        byte[] decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        // A wrong key usually fails in doFinal on bad padding and throws.
        return new String(decrypted, "UTF-8");
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        // Any pass phrase becomes a 32-byte key, as AES-256 needs.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        byte[] ivBytes = new byte[16];
        byte[] given = iv.getBytes("UTF-8");
        // The IV text is cut or zero-padded to 16 bytes, so any length is accepted.
        System.arraycopy(given, 0, ivBytes, 0, Math.min(given.length, ivBytes.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }

    /**
     * A random text of letters and digits, as an IV, a salt or a one-time key.
     */
    public static String generateRandomIV(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // SecureRandom picks over 62 letters and digits. Each is one UTF-8 byte, so 16 of them
            // make exactly one AES block.
            text.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return text.toString();
    }

    public static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff keeps negative bytes to two hex digits, giving 32 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Returns "" only if MD5 or UTF-8 is unavailable.
            return "";
        }
    }
}
