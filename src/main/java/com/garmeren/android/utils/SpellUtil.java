package com.garmeren.android.utils;

import android.text.TextUtils;

import java.text.Normalizer;

/**
 * Names written in Chinese, and a name's spelling for sorting and searching.
 */
public class SpellUtil {

    public static boolean hasChinese(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            // Only these three blocks count. Ideographs outside the basic plane come through
            // charAt as surrogates and are not found.
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name in upper case letters without accents, for sorting and the index letter; signs
     * with no Latin spelling stay as they are.
     */
    public static String getSpells(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits letters from their accents, and \p{M} removes the marks, so "é" ends as "E".
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toUpperCase();
    }
}
