package com.garmeren.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times of the app (milliseconds since 1970) as shown: dates, clock times, how long ago,
 * durations; the server's dates (UTC text) as times; the zodiac sign of a birthday.
 */
public class DateUtil {
    /**
     * Lengths of time in milliseconds, to match System.currentTimeMillis().
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /**
     * The first day of each sign, as month * 100 + day, from aries on.
     */
    private static final int[] SIGN_STARTS = {321, 420, 521, 622, 723, 823, 923, 1024, 1123, 1222, 120, 219};

    /**
     * Formats in this device's language and time zone; a null time gives "".
     */
    public static String formatTime(Long time, String pattern) {
        if (time == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * "yyyy-MM-dd" of today.
     */
    public static String getToday() {
        return formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    /**
     * "yyyy-MM-dd" of the day offset days from today (-1 yesterday, 1 tomorrow).
     */
    public static String getmoutianMD(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return formatTime(calendar.getTimeInMillis(), "yyyy-MM-dd");
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Compares calendar days in this device's zone, not 24-hour spans; null is never today.
     */
    public static boolean isCreatToday(Long time) {
        return time != null && getToday().equals(formatTime(time, "yyyy-MM-dd"));
    }

    /**
     * The time of a date written in the pattern, in this device's zone; 0 if it can't be read.
     */
    public static long getStringToDate(String date, String pattern) {
        // A null date or pattern lands in the catch too, so any unreadable input gives 0.
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The time of a server date ("yyyy-MM-dd HH:mm:ss", in UTC); 0 if there is none.
     */
    public static long getTimeZoneMillis(String date) {
        return getTimeZoneMillis(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static long getTimeZoneMillis(String date, String pattern) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        // Locale.US keeps digits and names readable whatever the device language, and UTC makes a
        // server time the same instant on every device.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * How long ago the time was, shortly: "30s", "5m", "3h", "2d", then the date.
     */
    public static String getDateTimeAgo(Context context, Long time) {
        if (time == null) {
            return "";
        }
        // A time slightly ahead of this device's clock is clamped, so it shows "0s" rather than a
        // negative count.
        long diff = Math.max(0, System.currentTimeMillis() - time);
        if (diff < MINUTE) {
            return (diff / 1000) + context.getString(R.string.unit_seconds);
        } else if (diff < HOUR) {
            return (diff / MINUTE) + context.getString(R.string.unit_minutes);
        } else if (diff < DAY) {
            return (diff / HOUR) + context.getString(R.string.unit_hours);
        } else if (diff < 30 * DAY) {
            return (diff / DAY) + context.getString(R.string.unit_days);
        }
        return formatTime(time, "yyyy-MM-dd");
    }

    /**
     * How long ago, in words ("5m ago"), then the date.
     */
    public static String getDataTimeAgo(Context context, Long time) {
        if (time == null) {
            return "";
        }
        // Checked here as well, so a date older than 30 days is not followed by "ago".
        long diff = System.currentTimeMillis() - time;
        if (diff >= 30 * DAY) {
            return formatTime(time, "yyyy-MM-dd");
        }
        return getDateTimeAgo(context, time) + " " + context.getString(R.string.ago).toLowerCase(Locale.getDefault());
    }

    /**
     * The time on a 12-hour clock: "3:05 PM" today, "Jun 2 3:05 PM" this year, the full date
     * before.
     */
    public static String getDateTimeAgo12(Context context, Long time) {
        return clock(time, "h:mm a", false);
    }

    /**
     * The time on a 24-hour clock: "15:05" today, "06-02 15:05" this year, the full date before.
     */
    public static String getDateTimeAgo24(Context context, Long time) {
        return clock(time, "HH:mm", false);
    }

    /**
     * As above; full always shows the whole date with the time.
     */
    public static String getDateTimeAgo24(Context context, Long time, boolean full) {
        return clock(time, "HH:mm", full);
    }

    private static String clock(Long time, String clockPattern, boolean full) {
        if (time == null) {
            return "";
        }
        if (full) {
            return formatTime(time, "yyyy-MM-dd " + clockPattern);
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // The year is checked first, since the day of the year alone would also match the same
        // date in another year.
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                return formatTime(time, clockPattern);
            }
            return formatTime(time, "MM-dd " + clockPattern);
        }
        return formatTime(time, "yyyy-MM-dd " + clockPattern);
    }

    /**
     * A length in seconds as a clock: "01:02:03", or "02:03" under an hour.
     */
    public static String getDurationTime(long seconds) {
        // A negative length shows as "00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * A length in seconds in words with the given units: "1 hr 2 min 3 sec"; parts that are 0 are
     * left out (0 gives "0 sec").
     */
    public static String getDurationTime(long seconds, String hourUnit, String minuteUnit, String secondUnit) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (h > 0) {
            text.append(h).append(' ').append(hourUnit);
        }
        if (m > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(m).append(' ').append(minuteUnit);
        }
        // Seconds are written when non-zero or when nothing else was, so 3600 gives "1 hr" and 0
        // gives "0 sec".
        if (s > 0 || text.length() == 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(s).append(' ').append(secondUnit);
        }
        return text.toString();
    }

    /**
     * The sign of a birthday (month 1..12, day as "dd"), 0 aries to 11 pisces.
     */
    public static int getConstellationPosition(int month, String day) {
        // March 21 becomes 321; a day that is not a number throws NumberFormatException.
        int value = month * 100 + Integer.parseInt(day.trim());
        for (int i = 0; i < SIGN_STARTS.length; i++) {
            int start = SIGN_STARTS[i];
            int end = SIGN_STARTS[(i + 1) % SIGN_STARTS.length];
            // The sign from 1222 to 120 crosses the new year, so it matches from its start or
            // before its end: January 5 (105) gives 9.
            if (start < end) {
                if (value >= start && value < end) {
                    return i;
                }
            } else if (value >= start || value < end) {
                return i;
            }
        }
        // The ranges together cover every int, so the loop always returns first.
        return 0;
    }
}
