/*
 * String helpers around AES. AES256Encode and AES256Decrypt both turn a text key into a 32-byte
 * AES key through getKey, run the cipher with a 16-byte all-zero IV, and carry ciphertext as
 * Base64 text. getKey reads the key as hex through toByte and falls back to its UTF-8 bytes, so a
 * key made by getRawKey and bytes2Hex parses back to the same 32 bytes. convertStringToUTF8 stands
 * apart from the cipher path.
 */
package com.garmeren.android.utils;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelpUtils {

    /**
     * 加密
     * @param sKey 十六进制字符串形式的密钥
     * @return Base64编码的密文
     */
    public static String AES256Encode(String clearText, String sKey) throws NullPointerException {
        // A null or empty key or text returns null, but a caught checked exception returns the
        // empty string, so callers can see two different failure values.
        if (sKey == null || sKey.length() == 0) return null;
        if (clearText == null || clearText.length() == 0) return null;
        String encrypedValue = "";
        try {
            SecretKeySpec key = getKey(sKey);
            byte[] encryptedData = null;
            byte[] plainText = clearText.getBytes("UTF8");
            byte[] ivGenerate = new byte[16];
            Arrays.fill(ivGenerate, (byte)0x00);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivGenerate);
            Cipher cipher = null;
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            encryptedData = cipher.doFinal(plainText);
            // The DEFAULT flag wraps long output and ends it with a newline; AES256Decrypt decodes
            // with the same flag, so the two calls round-trip.
            encrypedValue = android.util.Base64.encodeToString(encryptedData, android.util.Base64.DEFAULT);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return encrypedValue;

    }


    /**
     * 解密
     * @param encryptedData Base64编码的密文
     * @param sKey 十六进制字符串形式的密钥
     */
    public static String AES256Decrypt(String encryptedData, String sKey) {

        // Same input rule as AES256Encode: null for a missing key or text, the empty string when a
        // checked exception is caught below.
        if (sKey == null || sKey.length() == 0) return null;
        if (encryptedData == null || encryptedData.length() == 0) return null;
        String decrypedValue = "";
        try {
            SecretKeySpec key = getKey(sKey);
            byte[] ivGenerate = new byte[16];
            Arrays.fill(ivGenerate, (byte)0x00);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivGenerate);
            byte[] encryptedText =  android.util.Base64.decode(encryptedData, android.util.Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            byte[] decrypted = cipher.doFinal(encryptedText);
            // The bytes are read back as UTF-8, matching how AES256Encode turned the clear text
            // into bytes.
            decrypedValue = new String(decrypted, "UTF-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return decrypedValue;

    }

    /**
     * The result is always 32 bytes. Parsed key bytes are copied into a zero-filled array, so
     * longer input is cut off and shorter input is zero-padded. For example, "0a1b" gives 0x0A and
     * 0x1B followed by 30 zero bytes.
     */
    private static SecretKeySpec getKey(String sKey) throws UnsupportedEncodingException{
        byte[] key = new byte[32];
        Arrays.fill(key, (byte)0x00);
        byte[] sKeyByte;
        try {
            sKeyByte = toByte(sKey);
        } catch (NumberFormatException e) {
            // a key that is not hex (an answer or password in Latin letters) is taken as its UTF-8 bytes
            sKeyByte = sKey.getBytes("UTF-8");
        }
        // Copies the smaller of the two lengths, so neither array is overrun.
        System.arraycopy(sKeyByte, 0, key, 0, sKeyByte.length < key.length ? sKeyByte.length : key.length);
        return new SecretKeySpec(key, "AES");
    }


    /**
     * Returns a 256-bit key as 64 lowercase hex characters, ready to pass as sKey.
     */
    public static String getRawKey() {
        KeyGenerator keyGen = null;
        SecureRandom sr = null;
        SecretKey skey = null;
        try {
            keyGen = KeyGenerator.getInstance("AES");
            // On API level 17 and above, SHA1PRNG is requested from the provider named "Crypto";
            // earlier levels take it from the default provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");

            } else {
                sr = SecureRandom.getInstance("SHA1PRNG");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        keyGen.init(256, sr);
        skey = keyGen.generateKey();
        return bytes2Hex(skey.getEncoded());
    }

    public static String bytes2Hex(byte[] bytes) {
        String hEX = "";
        for (byte aByte : bytes) {
            // Masking with 0xFF turns a signed byte into 0 to 255, so -1 becomes "ff". A one-digit
            // result gets a leading zero, so each byte always yields two characters.
            String tmp = (Integer.toHexString(aByte & 0XFF));
            if (tmp.length() == 1) {
                hEX += ("0" + tmp);
            } else {
                hEX += tmp;
            }
        }
        return hEX;
    }


    private static byte[] toByte(String hexString) {
        // Each pair of characters becomes one byte, and an odd trailing character is dropped:
        // "abc" yields only 0xAB. A pair that is not hex throws NumberFormatException, which
        // getKey catches.
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2).trim(), 16).byteValue();
        return result;
    }



    /**
     * Characters up to 255 are kept as they are. Any other character is replaced by the uppercase
     * hex of its UTF-8 bytes with no separator, so U+4E2D becomes "E4B8AD". Null or empty input
     * returns null.
     */
    public static String convertStringToUTF8(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        try {
            char c;
            for (int i = 0; i < s.length(); i++) {
                c = s.charAt(i);
                if (c >= 0 && c <= 255) {
                    sb.append(c);
                } else {
                    byte[] b;
                    b = Character.toString(c).getBytes("utf-8");
                    for (int j = 0; j < b.length; j++) {
                        // Java bytes are signed, so adding 256 restores the unsigned value: -28
                        // becomes 228, written as "E4".
                        int k = b[j];
                        if (k < 0)
                            k += 256;
                        sb.append(Integer.toHexString(k).toUpperCase());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }
}
