/*
 * Static helpers for the SDK: a random four-hex-digit code, a fixed reordering of a key's last
 * eight characters passed to AesCrypt.toHex, an expiry check for MDVirtualKey, and byte-array
 * joining and slicing. CommandPacket relies on concatAll and subBytes to assemble and split
 * packets, so their null handling shapes what it returns.
 */
package com.dalretec.miaodou.sdk.common.util;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Date;

public class DataUtils {

    /**
     * 四字代码，此代码都是数字和大写字母
     */
    public static String randomHexCode() {
        // Math.random() is below 1, so rand runs from 0 to 65534; %04X pads to four uppercase hex
        // digits, e.g. 255 becomes 00FF.
        int rand = (int) (Math.random() * 65535);
        return String.format("%04X", rand);
    }

    /**
     * 解密钥匙的位置
     *
     * @param key
     * @return
     */
    public static String unscrambleKey(String key) {
        String ret = null;
        if (!CommonUtils.isNotEmpty(key) || key.length() < 8) {// 解密长度至少为8
            return ret;
        }

        // Reversing the key makes rkey[0..7] its last eight characters in reverse order, so
        // earlier characters never reach the result. E.g. a key ending in ABCDEFGH gives rkey
        // HGFEDCBA and, after the picks below, DFEHCABG.
        char rkey[] = new char[key.length()];
        char dkey[] = new char[8];
        for (int i = 0; i < key.length(); i++) {
            rkey[i] = key.charAt(key.length() - i - 1);
        }

        dkey[0] = rkey[4];
        dkey[1] = rkey[2];
        dkey[2] = rkey[3];
        dkey[3] = rkey[0];

        dkey[4] = rkey[5];
        dkey[5] = rkey[7];
        dkey[6] = rkey[6];
        dkey[7] = rkey[1];

        ret = new String(dkey);

        return AesCrypt.toHex(ret);
    }

    /**
     * 判断WEB端生成的钥匙参数是否过期
     *
     * @param key
     * @return
     */
    public static boolean isKeyExpired(MDVirtualKey key) {
        boolean flag = false;
        // Only the first eight characters of the formatted current time and of key.time are
        // compared, as whole numbers, so expiry is decided at that granularity; a key.time shorter
        // than eight characters is compared whole.
        String curTime = DateUtils.format(new Date(System.currentTimeMillis()), DateUtils.FORMAT_DATE_TIME);
        curTime = curTime.substring(0, 8);

        String tempTime = key.time;
        if (null != key.time && key.time.length() > 8) {
            tempTime = key.time.substring(0, 8);
        }

        // 判断时间戳是否过期
        if (CommonUtils.isNotEmpty(key.time)) {
            long dc = Long.parseLong(curTime);
            long dt = Long.parseLong(tempTime);
            if (dc > dt) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 合拼byte数组
     *
     * @param first
     * @return
     */
    public static byte[] concatAll(byte[]... first) {
        byte[] result = null;
        int totalLength = 0;
        // Null arrays among the arguments are skipped; no arguments or a null varargs array
        // returns null, while only null elements give an empty array.
        if (first != null && first.length > 0) {
            for (int i = 0; i < first.length; i++) {
                byte[] arr = first[i];
                if (null != arr) {
                    totalLength += arr.length;
                }
            }
            result = new byte[totalLength];
            int offset = 0;
            for (int i = 0; i < first.length; i++) {
                if (null == first[i]) {
                    continue;
                }
                System.arraycopy(first[i], 0, result, offset, first[i].length);
                offset += first[i].length;
            }
        }
        return result;
    }

    /**
     * 合拼二个byte数组
     *
     * @param a
     * @param b
     * @return
     */
    public static byte[] concat(byte[] a, byte[] b) {
        // A null a returns b itself, not a copy; when a is non-null, b must be non-null too.
        if (a == null) {
            return b;
        }
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * 截取Byte[],从first开始取len个字节
     *
     * @param buf
     * @param first
     * @param len
     * @return
     */
    public static byte[] subBytes(byte[] buf, int first, int len) {
        // An out-of-range first or len, a negative len or a null buf throws inside the try, so the
        // method prints the stack trace and returns null.
        try {
            byte[] bt = new byte[len];
            for (int i = first; i < first + len; i++) {
                bt[i - first] = buf[i];
            }
            return bt;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
