/*
 * Holds process-wide static settings that any code can read or reassign: a version string, a
 * broadcast tag and a toast flag. It also has helpers for the device API level and a compact
 * numeric timestamp. The broadcast tag stays "MD" until setBroadCastTag replaces it.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.os.Build;

import java.util.Calendar;

public class CommonInfo {
    //JAR_VERSION
    public static final String JARVERSION = "1.1.4.160810_1";
    //BROADCAST_TAG
    private static String broadcastTag = "MD";
    private static String logTag = "CommonInfo";
    public static void setBroadCastTag(String bTag) {
        broadcastTag = bTag;
    }
    public static String getBroadcastTag() {
        return broadcastTag;
    }

    //SHOWTOAST
    public static boolean bToastNeed = true;
    /** 获取系统版本号 */
    public static int getDeviceSdkVersion() {
        int version;
        try {
            version = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            // If reading SDK_INT throws, 17 is returned as the fallback level.
            version = 17;
        }

        return version;
    }

    /**
     * 期望输出"20160201080901"，
     */
    public static final String getYMDSMSString(Calendar ca) {
        // Calendar.MONTH counts from zero, hence the +1. Each later field below 10 gets a leading
        // zero, so month 3, day 7 and hour 9 become "03", "07" and "09". The year is appended as
        // is, without padding.
        String str = Integer.toString(ca.get(Calendar.YEAR))
                + (ca.get(Calendar.MONTH) + 1 >= 10 ? Integer.valueOf((ca.get(Calendar.MONTH) + 1)) : "0" + (ca.get(Calendar.MONTH) + 1))
                + (ca.get(Calendar.DAY_OF_MONTH) >= 10 ? Integer.valueOf(ca.get(Calendar.DAY_OF_MONTH)) : "0" + ca.get(Calendar.DAY_OF_MONTH))
                + (ca.get(Calendar.HOUR_OF_DAY) >= 10 ? Integer.valueOf(ca.get(Calendar.HOUR_OF_DAY)) : "0" + ca.get(Calendar.HOUR_OF_DAY))
                + (ca.get(Calendar.MINUTE) >= 10 ? Integer.valueOf(ca.get(Calendar.MINUTE)) : "0" + ca.get(Calendar.MINUTE))
                + (ca.get(Calendar.SECOND) >= 10 ? Integer.valueOf(ca.get(Calendar.SECOND)) : "0" + ca.get(Calendar.SECOND));
        return str;
    }
}
