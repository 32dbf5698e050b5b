package com.garmeren.android.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers of the screens: sizes, colours per account, default faces, number and text
 * checks, links, distances.
 */
public class Util {
    private static final String TAG = "Util";
    private static final Random RANDOM = new Random();
    /**
     * Only http, https, rtmp and ftp links, in any case. validateUrl needs the whole trimmed text
     * to match; findUrl takes the first match inside it.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(https?|rtmp|ftp)://[\\w\\-.:%]+(/[\\w\\-./?%&=+#~!:,;@]*)?", Pattern.CASE_INSENSITIVE);
    private static final char[] SHORT_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * The colours of accounts and rows, picked by id or position.
     */
    public static final int[] colors = new int[]{
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7,
            0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65, 0xFFD4E157, 0xFFFFD54F,
            0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE, 0xFF5C6BC0, 0xFF26A69A, 0xFFEC407A
    };

    public static int dip2px(Context context, float dp) {
        // Without a context, the system's display density is used.
        float density = context != null ? context.getResources().getDisplayMetrics().density
                : Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * A size to load a picture at: the given one, scaled down (keeping its shape) to fit the
     * screen's width.
     */
    public static int[] resize(int width, int height) {
        int screen = Resources.getSystem().getDisplayMetrics().widthPixels;
        // An unknown size gives a square of the screen's width.
        if (width <= 0 || height <= 0) {
            return new int[]{screen, screen};
        }
        if (screen > 0 && width > screen) {
            // The multiplication is done in long so height * screen cannot overflow. Example:
            // 2160x1440 on a 1080 px screen gives 1080x720.
            height = (int) ((long) height * screen / width);
            width = screen;
        }
        // A very wide picture can scale to a height of 0, so the height is kept at least 1.
        return new int[]{width, Math.max(1, height)};
    }

    /**
     * The size a picture URL names (".._<width>x<height>.jpg"), or a square of defaultWidth.
     */
    public static int[] parseImageUrlSize(String url, int defaultWidth) {
        if (!TextUtils.isEmpty(url)) {
            // Takes the first "<digits>x<digits>" anywhere in the URL, not only the one before
            // ".jpg".
            Matcher matcher = Pattern.compile("(\\d+)x(\\d+)").matcher(url);
            if (matcher.find()) {
                try {
                    // Digits beyond the int range throw here and fall back to the default square.
                    return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new int[]{defaultWidth, defaultWidth};
    }

    // colours and faces

    public static int getBackgroundColor(long id) {
        // The same id always gets the same colour: id 23 gives colors[23 % 20], which is
        // colors[3].
        return colors[(int) (Math.abs(id) % colors.length)];
    }

    /**
     * A darker colour of the same family as getBackgroundColor, for names and initials.
     */
    public static int getFontColor(long id) {
        int color = getBackgroundColor(id);
        // Each channel is cut to 3/5, e.g. red 0xE5 (229) becomes 137. The result is fully opaque.
        return Color.rgb(Color.red(color) * 3 / 5, Color.green(color) * 3 / 5, Color.blue(color) * 3 / 5);
    }

    public static int getRandomColor() {
        return colors[RANDOM.nextInt(colors.length)];
    }

    /**
     * The initials of a name: the first letters of first and last name, or of the one given.
     */
    public static String getShortName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        StringBuilder name = new StringBuilder();
        if (!first.isEmpty()) {
            // Taken as a code point, so a character outside the basic plane stays whole.
            name.appendCodePoint(first.codePointAt(0));
        }
        if (!last.isEmpty()) {
            name.appendCodePoint(last.codePointAt(0));
        }
        if (name.length() == 0) {
            // With no name at all, the face shows "A".
            return "A";
        }
        return name.toString().toUpperCase();
    }

    /**
     * A round face of the colour with the text (initials) in white, 200 px across.
     */
    public static Bitmap drawDefaultFace(String text, int color) {
        return drawDefaultFace(text, color, 200);
    }

    /**
     * A round face of the colour with the text (initials) in white, size px across.
     */
    public static Bitmap drawDefaultFace(String text, int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The circle fills the square, so the corners stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size * 0.45f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // drawText places the baseline at y. Moving it down by half the text's height centres
            // the initials vertically.
            canvas.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }

    /**
     * The icon tinted with the colour.
     */
    public static Bitmap drawOverIcon(Bitmap icon, int color) {
        if (icon == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the icon's shape (its alpha) and replaces every colour with the given one.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, 0, 0, paint);
        return bitmap;
    }

    public static SpannableString getColorSpan(Resources resources, String text, int colorRes) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(resources.getColor(colorRes)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * The text with the part colored in the colour, where the part is found in it; otherwise the
     * part in the colour followed by the text.
     */
    public static SpannableString getColorSpan(Resources resources, String part, String text, int colorRes) {
        String whole = text;
        // Only the first occurrence of the part is coloured.
        int start = text.indexOf(part);
        if (start < 0) {
            // When the part is not in the text, it is put in front with a space. The span then
            // covers just the part.
            whole = part + " " + text;
            start = 0;
        }
        SpannableString span = new SpannableString(whole);
        span.setSpan(new ForegroundColorSpan(resources.getColor(colorRes)), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Shows the text with its links clickable (HTML where the text has tags).
     */
    public static void setRichText(TextView textView, String text) {
        if (text == null) {
            textView.setText("");
            return;
        }
        // Any text holding both '<' and '>' is read as HTML. Links are made clickable only in that
        // case.
        if (text.contains("<") && text.contains(">")) {
            textView.setText(Html.fromHtml(text));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setText(text);
        }
    }

    /**
     * Shows "text [icon] number".
     */
    public static void setRichTextIcon(TextView textView, String text, String number, int iconRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        builder.append(" ");
        Drawable drawable = textView.getResources().getDrawable(iconRes);
        if (drawable != null) {
            int size = (int) textView.getTextSize();
            drawable.setBounds(0, 0, size, size);
            int start = builder.length();
            // This space is the icon's placeholder, giving "text [icon]number". The icon is a
            // square the size of the text.
            builder.append(" ");
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(number == null ? "" : number);
        textView.setText(builder);
    }

    /**
     * A pulse of the view's size between the two scales, with a small turn, repeated.
     */
    public static ObjectAnimator startShakeByPropertyAnim(View view, float scaleSmall, float scaleLarge, float shakeDegrees, int duration) {
        // Keyframes start and end at scale 1 and rotation 0, so each repeat begins and ends at
        // rest.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scaleSmall, scaleLarge, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scaleSmall, scaleLarge, 1f);
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, -shakeDegrees, shakeDegrees, 0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, rotation);
        animator.setDuration(duration);
        // It runs until the caller cancels the returned animator.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        return animator;
    }

    // numbers and text

    public static boolean isLong(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            // Surrounding spaces and a leading sign are accepted. A value outside the range, e.g.
            // "3000000000" in isInteger, gives false.
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isInteger(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Integer.parseInt(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Digits only (a phone number or an id).
     */
    public static boolean validateNumber(String text) {
        // No sign, no spaces and no decimal point are allowed.
        return !TextUtils.isEmpty(text) && text.matches("\\d+");
    }

    public static boolean validateFloat(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            // Also accepts forms like "NaN", "Infinity", "1e3" and "1.5f".
            Float.parseFloat(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A phone number: an optional "+" and 6 to 15 digits, with spaces or dashes between.
     */
    public static boolean validatePhoneNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Spaces and dashes are dropped before the check: "+49 170-123 4567" becomes
        // "+491701234567", which has 12 digits and passes.
        String digits = text.replaceAll("[\\s-]", "");
        return digits.matches("\\+?\\d{6,15}");
    }

    public static boolean validateEthAddress(String text) {
        // Needs a lowercase "0x" and exactly 40 hex digits. Letter case is not checked beyond
        // that.
        return !TextUtils.isEmpty(text) && text.matches("0x[0-9a-fA-F]{40}");
    }

    public static boolean validateUrl(String text) {
        return !TextUtils.isEmpty(text) && URL_PATTERN.matcher(text.trim()).matches();
    }

    /**
     * A place is known when both coordinates are set, in range and not both 0.
     */
    public static boolean validateLocation(Double lat, Double lng) {
        if (lat == null || lng == null) {
            return false;
        }
        // 0,0 is taken as a place that was never set.
        if (lat == 0 && lng == 0) {
            return false;
        }
        return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /**
     * A count as shown on a button: 1234 as "1.2K", 1500000 as "1.5M".
     */
    public static String floatString(Integer count) {
        if (count == null) {
            return "0";
        }
        // DecimalFormat rounds half to even, so 1250 shows "1.2K".
        if (count >= 1000000) {
            return new DecimalFormat("0.#").format(count / 1000000.0) + "M";
        }
        if (count >= 1000) {
            return new DecimalFormat("0.#").format(count / 1000.0) + "K";
        }
        return String.valueOf(count);
    }

    public static String parseDouble(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * A size in bytes as "12.3 MB".
     */
    public static String getFileSize(long size) {
        // Negative sizes also come back in bytes.
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides until under 1024 or at TB: 1536 gives "1.5 KB", and 2^51 bytes stays "2048 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#").format(value) + " " + units[unit];
    }

    public static String joinString(String[] parts, String divider) {
        if (parts == null) {
            return "";
        }
        return TextUtils.join(divider, parts);
    }

    public static long[] toPrimitives(Long[] values) {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Null entries become 0.
            result[i] = values[i] == null ? 0 : values[i];
        }
        return result;
    }

    /**
     * count different indexes in random order, from start - 1 up to end - 1 (randSort(1, 4, 4)
     * gives 0 to 3 shuffled).
     */
    public static int[] randSort(int start, int end, int count) {
        List<Integer> values = new ArrayList<>();
        // Values run from start - 1 up to end - 1, inclusive: end - start + 1 of them.
        for (int i = start - 1; i < end; i++) {
            values.add(i);
        }
        Collections.shuffle(values, RANDOM);
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = i < values.size() ? values.get(i) : i;
        }
        return result;
    }

    /**
     * The JSON of a bundled file without a byte order mark in front.
     */
    public static String readEncodingJson(String text) {
        // Only one leading byte order mark is removed.
        if (text != null && text.startsWith("\uFEFF")) {
            return text.substring(1);
        }
        return text;
    }

    // links

    /**
     * The first link in the text, or null.
     */
    public static String findUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Four short codes of six letters for the link, made from its MD5; empty if it can't be made.
     */
    public static String[] shortUrl(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null url throws here and ends in the empty array.
            byte[] hash = digest.digest(url.getBytes("UTF-8"));
            String[] codes = new String[4];
            for (int i = 0; i < 4; i++) {
                long value = 0;
                for (int j = 0; j < 4; j++) {
                    // Code i is built from hash bytes 4i to 4i+3, read big-endian, then cut to 30
                    // bits. Its 6 letters come from successive 5-bit shifts.
                    value = (value << 8) | (hash[i * 4 + j] & 0xff);
                }
                value &= 0x3FFFFFFFL;
                char[] code = new char[6];
                for (int k = 0; k < 6; k++) {
                    code[k] = SHORT_CHARS[(int) (value & 0x3d) % SHORT_CHARS.length];
                    value >>= 5;
                }
                codes[i] = new String(code);
            }
            return codes;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * The file name at the end of a URL or path, without its query.
     */
    public static String parseFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        // The query is cut off first, so a '/' inside it does not count. A path ending in '/'
        // gives "".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The parameters of a query string ("a=1&b=2"), decoded, in order.
     */
    public static Map<String, String> parseUrlParas(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Names are not decoded. A name given twice keeps its first position but takes the
            // last value.
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                // '+' becomes a space. A value that fails to decode is kept raw.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * An rtmp URL moved onto the app's rtmp domain: "rtmp://any/live/x" with domain "d" gives
     * "rtmp://d/live/x". Other URLs, or no domain, stay as they are.
     */
    public static String parseRtmpVhost(String url, String rtmpDomain) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(rtmpDomain) || !url.startsWith("rtmp://")) {
            return url;
        }
        String rest = url.substring("rtmp://".length());
        int slash = rest.indexOf('/');
        String path = slash >= 0 ? rest.substring(slash) : "";
        String domain = rtmpDomain.startsWith("rtmp://") ? rtmpDomain.substring("rtmp://".length()) : rtmpDomain;
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return "rtmp://" + domain + path;
    }

    // places

    /**
     * The distance in km between two places (great circle).
     */
    public static Double distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // The haversine formula, giving the central angle in radians.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        // 6378.137 km is the Earth's equatorial radius.
        return s * 6378.137;
    }

    /**
     * A distance in km as shown: meters under 1 km, km with one decimal under 100 km.
     */
    public static String convertDistance(Context context, Double km) {
        if (km == null) {
            return "";
        }
        if (km < 1) {
            // 0.4567 km shows "457 m".
            return Math.round(km * 1000) + " m";
        }
        if (km < 100) {
            // 12.34 km shows "12.3 km". From 100 km on, whole km are shown.
            return new DecimalFormat("0.#").format(km) + " km";
        }
        return Math.round(km) + " km";
    }
}
