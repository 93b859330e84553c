/*
 * Static key helpers: a random four-hex-digit code, an expiry check on a key's time string, and a
 * database key from a native routine.
 */
package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.common.util.CommonUtils;
import com.dalretec.miaodou.sdk.common.util.DateUtils;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Date;

/**
 * 钥匙相关的native实现
 */
public class MDNativeKeyUtil {

    public static String generateRandomCode() {
        // Yields 0 to 65534, printed as four uppercase hex digits, e.g. 255 gives "00FF".
        int num = (int) (Math.random() * 65535);
        return String.format("%04X", num);
    }

    public static boolean isKeyExpired(MDVirtualKey vKey) {
        String nowTime = DateUtils.format(new Date(System.currentTimeMillis()),
                DateUtils.FORMAT_DATE_TIME).substring(0, 8);

        String keyTime = vKey.time;
        if (null != vKey.time && vKey.time.length() > 8)
            keyTime = vKey.time.substring(0, 8);

        // Compares the first eight characters of now and of the key time as numbers; a null or
        // empty time never expires, and equal values count as unexpired.
        return (CommonUtils.isNotEmpty(vKey.time) && (Long
                .parseLong(nowTime) > Long.parseLong(keyTime)));
    }

    public static int getDbKey(String token) {
        return getNativeDBKey(token);
    }
    
    private native static char getNativeDBKey(String token);
}
