package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the chat list UI library: formats a message time with a SimpleDateFormat pattern.
 */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(Date date, String template) {
        return new SimpleDateFormat(template, Locale.getDefault()).format(date);
    }
}
