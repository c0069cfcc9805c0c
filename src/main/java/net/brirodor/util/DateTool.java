/*
 * Formats a date with a pattern, building a new SimpleDateFormat per call because that class is
 * not thread-safe.
 */
package net.brirodor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting helper.
 */
public final class DateTool {
    private DateTool() {
    }

    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
