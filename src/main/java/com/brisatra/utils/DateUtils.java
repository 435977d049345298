package com.brisatra.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Parses the server's "yyyy-MM-dd HH:mm:ss" in the device's time zone; an unreadable date
     * gives 0.
     */
    public static long getMillisSecond(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static Date getDate(long millisecond) {
        return new Date(millisecond);
    }
}
