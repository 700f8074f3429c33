/*
 * Formats millisecond timestamps and second counts as text. Timestamps use the device's default
 * locale and time zone. Each call builds its own SimpleDateFormat, so no formatter instance is
 * shared between threads.
 */
package com.jieli.camera168.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeFormat {

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String formatYMDHMS(long ms) {
        return format("yyyy-MM-dd HH:mm:ss", new Date(ms));
    }

    /**
     * @return yyyy-MM-dd
     */
    public static String formatYMD(long ms) {
        return format("yyyy-MM-dd", new Date(ms));
    }

    /**
     * @return HH:mm:ss
     */
    public static String formatHMS(long ms) {
        return format("HH:mm:ss", new Date(ms));
    }

    /**
     * 同步设备时间用的格式：yyyy-MM-dd HH:mm:ss
     */
    public static String formatYMD_HMS(Date date) {
        return format("yyyy-MM-dd HH:mm:ss", date);
    }

    /**
     * 秒数转为 mm:ss，超过一小时为 HH:mm:ss
     */
    public static String getTimeFormatValue(int seconds) {
        // Example: 3725 s gives hour 1, minute 2, second 5, so the result is "01:02:05"; 125 s
        // gives "02:05". Locale.US keeps the digits ASCII.
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }
}
