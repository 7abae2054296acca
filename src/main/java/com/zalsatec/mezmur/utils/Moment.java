package com.zalsatec.mezmur.utils;

import java.util.Locale;

public class Moment {
    private static final long MINUTE = 60, HOUR = 60 * MINUTE, DAY = 24 * HOUR, MONTH = 30 * DAY, YEAR = 365 * DAY;

    /**
     * How long ago a time in seconds since the epoch was, e.g. "3 hours ago"; a time less than a
     * minute ago, or in the future, is "just now".
     */
    public static String timeAgo(long added) {
        long seconds = System.currentTimeMillis() / 1000 - added;
        if (seconds < MINUTE) {
            return "just now";
        }
        long[] units = {YEAR, MONTH, DAY, HOUR, MINUTE};
        String[] names = {"year", "month", "day", "hour", "minute"};
        int i = 0;
        while (seconds < units[i]) {
            i++;
        }
        long count = seconds / units[i];
        return count + " " + names[i] + (count > 1 ? "s" : "") + " ago";
    }

    /**
     * A length in milliseconds as "m:ss", or "h:mm:ss" from an hour on, e.g. 245000 is "4:05".
     */
    public static String duration(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
