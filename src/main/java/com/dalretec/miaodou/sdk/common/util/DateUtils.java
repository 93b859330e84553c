/*
 * Formats a date with any pattern, using a new US-locale SimpleDateFormat on every call.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Gives 14 digits, from year down to seconds.
     */
    public static final String FORMAT_DATE_TIME = "yyyyMMddHHmmss";

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
