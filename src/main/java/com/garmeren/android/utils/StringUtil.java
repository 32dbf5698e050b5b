package com.garmeren.android.utils;

import android.text.TextUtils;

import com.garmeren.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers, and the names, dates and pictures of the twelve signs (in the order aries to
 * pisces).
 */
public class StringUtil {
    /**
     * The three sign arrays share one order, aries first, so one index picks a sign's name, dates
     * and picture.
     */
    public static final int[] constellatesArrl = new int[]{R.string.aries, R.string.taurus, R.string.gemini,
            R.string.cancer, R.string.leo, R.string.virgo, R.string.libra, R.string.scorpio, R.string.sagitarius,
            R.string.capricorn, R.string.aquarius, R.string.pisces};
    public static final String[] contellationArr2 = new String[]{"3.21-4.19", "4.20-5.20", "5.21-6.21",
            "6.22-7.22", "7.23-8.22", "8.23-9.22", "9.23-10.23", "10.24-11.22", "11.23-12.21", "12.22-1.19",
            "1.20-2.18", "2.19-3.20"};
    public static final int[] contellationArr3 = new int[]{R.mipmap.aries, R.mipmap.taurus, R.mipmap.gemini,
            R.mipmap.cancer, R.mipmap.leo, R.mipmap.virgo, R.mipmap.libra, R.mipmap.scorpio, R.mipmap.sagittarius,
            R.mipmap.capricorn, R.mipmap.aquarius, R.mipmap.pisces};
    /**
     * The pictures of the signs to redeem, indexed from the first sign's redeem item.
     */
    public static final int[] contellationArr4 = contellationArr3;
    /**
     * Each name ends with a space so a day can follow directly, e.g. "Mar " + 5.
     */
    public static final String[] monthString = new String[]{"Jan ", "Feb ", "Mar ", "Apr ", "May ", "Jun ",
            "Jul ", "Aug ", "Sep ", "Oct ", "Nov ", "Dec "};

    /**
     * A number of one or two digits as two ("7" as "07").
     */
    public static String format2LenStr(int number) {
        // Negative numbers and numbers of 10 or more stay as they are: -3 gives "-3".
        return number < 10 && number >= 0 ? "0" + number : String.valueOf(number);
    }

    public static boolean isNumeric(String text) {
        return !TextUtils.isEmpty(text) && text.matches("\\d+");
    }

    /**
     * A phone number with only its digits and a leading "+": "+1 (555) 010-2000" as
     * "+15550102000".
     */
    public static String trimTelNum(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[^\\d+]", "");
        // Every '+' survives the first step. Then only a '+' in the first place is kept: "1+2"
        // gives "12".
        if (digits.length() > 1) {
            digits = digits.charAt(0) + digits.substring(1).replace("+", "");
        }
        return digits;
    }

    /**
     * The value of key in a text of "key=value" (or "key:value") pairs split by ';', '&' or ',';
     * without the key, the text itself with any <tag> taken out.
     */
    public static String getString(String key, String text) {
        if (TextUtils.isEmpty(text)) {
            // null and "" come back as given.
            return text;
        }
        // The key is quoted so that dots or brackets in it match literally. The value ends at ';',
        // '&', ',' or '<', and the first match wins.
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "\\s*[=:]\\s*([^;&,<]*)").matcher(text);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return text.replaceAll("<[^>]*>", "").trim();
    }

    /**
     * The level at the end of a text such as "Energy level\n3" ("3"); "" when there is none.
     */
    public static String getPower(String text) {
        if (text == null) {
            return "";
        }
        // Only digits at the very end count, with trailing spaces allowed: "Level 3 " gives "3",
        // and "3a" gives "".
        Matcher matcher = Pattern.compile("(\\d+)\\s*$").matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * A message stored as a quoted JSON string (with escaped quotes) as the JSON itself; any
     * other text as it is.
     */
    public static String dealWithJson(String text) {
        if (text == null) {
            return null;
        }
        String json = text.trim();
        // Outer quotes are removed only as a pair; a lone '"' at one end stays.
        if (json.length() > 1 && json.startsWith("\"") && json.endsWith("\"")) {
            json = json.substring(1, json.length() - 1);
        }
        // Quotes are unescaped before backslashes, and "\\" is only reduced when the text also has
        // an escaped quote. "{\"a\":1}" in outer quotes gives {"a":1}.
        if (json.contains("\\\"")) {
            json = json.replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return json;
    }
}
