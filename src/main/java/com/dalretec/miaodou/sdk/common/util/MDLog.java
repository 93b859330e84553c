/*
 * Wraps android.util.Log behind static switches so most output can be silenced. debugEnabled gates
 * debug, verbose and info and is changed only through updateDebugByDate; infoIfEnabled is gated by
 * infoEnabled; warn, error and infoWithThrowable always log. Most methods prefix the tag via
 * withTagPrefix, while debug and infoWithThrowable pass it unchanged.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

import java.util.Calendar;

/**
 * 客户端日志工具类,通过日志工具可以拦截日志输出,防止打印敏感信息到日志文件。
 *
 */

public class MDLog {

    private static String tagPrefix = "Miaod_";
    private static boolean debugEnabled = false;
    private static boolean infoEnabled = false;

    /**
     * Keeps the result below 23 characters: with the six-character prefix, a tag over 17
     * characters is cut to its first 16, so a 20-character tag yields a 22-character result. A
     * null tag throws.
     */
    public static String withTagPrefix(String tag) {
        int length = tagPrefix.length();
        if (tag.length() > 23 - length) {
            return tagPrefix + tag.substring(0, 23 - length - 1);
        }
        return tagPrefix + tag;
    }


    /**
     * Send a debug message to the log.
     *
     * @param tag     The message tag.
     * @param message The message.
     */
    public static void debug(String tag, String message) {
        // Either switch suffices here: the SDK flag or the system log level for this raw,
        // unprefixed tag.
        if (debugEnabled || Log.isLoggable(tag, Log.DEBUG))
            Log.d(tag, message);

    }

    /**
     * Send a verbose message to the log.
     *
     * @param tag     The message tag.
     * @param message The message.
     */
    public static void verbose(String tag, String message) {
        // Unlike debug, both the flag and the loggable check must hold; the check uses the raw tag
        // while the output uses the prefixed one.
        if (debugEnabled && Log.isLoggable(tag, Log.VERBOSE))
            Log.v(withTagPrefix(tag), message);

    }

    /**
     * Send an info message to the log.
     *
     * @param tag     The message tag.
     * @param message The message.
     */
    public static void info(String tag, String message) {
        // A null tag or message drops the call silently instead of throwing.
        if (null != tag && null != message) {
            if (debugEnabled)
                Log.i(withTagPrefix(tag), message);
        }
    }

    public static void infoIfEnabled(String tag, String message) {
        if (null != tag && null != message) {
            if (infoEnabled)
                Log.i(withTagPrefix(tag), message);
        }
    }

    public static void infoWithThrowable(String tag, String message,
                                         Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    /**
     * Send a warning message to the log.
     *
     * @param tag     The message tag.
     * @param message The message.
     */
    public static void warn(String tag, String message) {
        Log.w(withTagPrefix(tag), message);
    }

    /**
     * Send an error message to the log.
     *
     * @param tag     The message tag.
     * @param message The message.
     */
    public static void error(String tag, String message) {
        Log.e(withTagPrefix(tag), message);
    }

    private static void setDebugEnabled(boolean turnonDebug) {
        MDLog.debugEnabled = turnonDebug;
    }

    /**
     * today is year + 2 × month (1 to 12) + day of month, e.g. year Y, month 3, day 5 gives Y +
     * 11; only an exact match turns debug output on, and any other value turns it off.
     */
    public static void updateDebugByDate(int date) {
        int today = Calendar.getInstance().get(Calendar.YEAR) + 2
                * (Calendar.getInstance().get(Calendar.MONTH) + 1)
                + Calendar.getInstance().get(Calendar.DATE);
        if (date == today) {
            setDebugEnabled(true);
        } else {
            setDebugEnabled(false);
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
