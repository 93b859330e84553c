/*
 * Hashes the string's bytes, taken in the platform default charset, with MD5 and turns the digest
 * into hex with AesCrypt.toHex.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * MD5, 32位大写16进制
     */
    public static String hash(String text) {
        try {
            return AesCrypt.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this path is not expected; the exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
