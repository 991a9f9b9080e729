package com.pelberix.wifi.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具。A new formatter is made per call, so any thread may call these.
 */
public class TimeFormater {
    /** 14-character stamp used in file names, e.g. 20240101120000. */
    public static final String format1 = "yyyyMMddHHmmss";
    /** Clock shown on the live view, e.g. 12:00:00. */
    public static final String format2 = "HH:mm:ss";

    private static final String FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss";

    public static String dateLongFormatString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Formats time + offsetMs.
     */
    public static String dateLongFormatString(long time, String pattern, int offsetMs) {
        return dateLongFormatString(time + offsetMs, pattern);
    }

    public static String formatYMDHMS(long time) {
        return dateLongFormatString(time, FORMAT_YMDHMS);
    }
}
