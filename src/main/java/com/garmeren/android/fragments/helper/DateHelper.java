package com.garmeren.android.fragments.helper;

import android.content.Context;
import android.text.format.DateUtils;

import com.garmeren.android.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the "time" of a tile in the user's date format: the time may be given in milliseconds or
 * seconds, or as "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; other text is shown as it is.
 */
public class DateHelper {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    public String dateFormat(String time, Context context) {
        // time must not be null. The untrimmed text is what is returned when nothing parses.
        String value = time.trim();
        long millis = -1;
        if (Util.isLong(value)) {
            millis = Long.parseLong(value);
            // Values below 1e11 are taken as seconds. For example, 1700000000 becomes
            // 1700000000000 ms.
            if (millis < 100000000000L) {
                millis *= 1000;
            }
        } else {
            for (String pattern : PATTERNS) {
                try {
                    // Parsed in the device's time zone. The date-time pattern is tried first so a
                    // bare date falls through to "yyyy-MM-dd".
                    millis = new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
                    break;
                } catch (ParseException ignored) {
                }
            }
        }
        // Unparsed text, and a negative number, are shown as given.
        if (millis < 0) {
            return time;
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        // Only a bare date hides the time. Numbers and date-times show it.
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
