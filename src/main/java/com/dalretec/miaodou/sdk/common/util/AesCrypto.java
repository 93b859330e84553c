/*
 * Provides AES encryption and decryption in ECB mode without padding, working on raw bytes or, in
 * the String overloads, on uppercase hex text. Every crypto method turns the seed string into a
 * key through the same 16-byte pad-or-truncate step, so decryption only succeeds with the seed
 * used to encrypt. The helpers toHex, toByte and fromHex convert between bytes and text with two
 * characters per byte. They are the link between the String encrypt and the String decrypt.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密组件
 */
@SuppressWarnings("restriction")
public class AesCrypto {

    /**
     * 加密
     * @param seed 秘钥
     * @param cleartext 明文
     * @return 经过aes加密并转为16进制的秘文
     * @throws Exception
     */
    public static String encrypt(String seed, String cleartext)
        throws Exception {
        // With NoPadding the cleartext's byte length must be a multiple of 16, otherwise doFinal
        // throws IllegalBlockSizeException.
        return AesCrypto.toHex(aesEncryptEcb(seed.getBytes(),
                cleartext.getBytes()));
    }

    /**
     * 加密
     */
    public static byte[] encrypt(String seed, byte[] cleartext)
        throws Exception {
        return aesEncryptEcb(seed.getBytes(), cleartext);
    }

    /**
     * 解密
     * @param seed 秘钥
     * @param encrypted aes加密并转为16进制的秘文
     * @return 明文
     * @throws Exception
     */
    public static String decrypt(String seed, String encrypted)
        throws Exception {
        byte[] rawKey = seed.getBytes();
        byte[] enc = AesCrypto.toByte(encrypted);
        byte[] result = aesDecryptEcb(rawKey, enc);
        // The decrypted block bytes are returned whole, so any filler the caller added before
        // encrypting stays in the string.
        return new String(result);
    }

    /**
     * 解密
     */
    public static byte[] decrypt(String seed, byte[] encrypted)
        throws Exception {
        byte[] rawKey = seed.getBytes();
        return aesDecryptEcb(rawKey, encrypted);
    }

    private static byte[] aesEncryptEcb(byte[] rawKey, byte[] content)
        throws Exception {
        // The key is the first 16 bytes of rawKey, with zeros added when rawKey is shorter. For
        // example, seed "abc" gives 61 62 63 followed by thirteen 0x00 bytes, and any bytes past
        // 16 are dropped.
        byte[] keyBytes = new byte[16];
   	 	int len = keyBytes.length;
		if(rawKey.length < len) len = rawKey.length;
 		for(int i = 0 ; i<16;i++) {
   		 	if(i < len) keyBytes[i] = rawKey[i];
     		 else keyBytes[i] = 0;
 		}
        Key key = new SecretKeySpec(keyBytes,"AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(content);
    }

    private static byte[] aesDecryptEcb(byte[] rawKey, byte[] content)
        throws Exception {
    	// Builds the key exactly as aesEncryptEcb does; the two must stay identical for a round
    	// trip to work.
    	byte[] keyBytes = new byte[16];
   	 	int len = keyBytes.length;
		if(rawKey.length < len) len = rawKey.length;
 		for(int i = 0 ; i<16;i++) {
   		 	if(i < len) keyBytes[i] = rawKey[i];
     		 else keyBytes[i] = 0;
 		}
        Key key = new SecretKeySpec(keyBytes,"AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(content);
    }

    /**
     * 字符串转换为16进制
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    /**
     * 16进制转换为字符串
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * 将16进制字符串转换为byte[]
     */
    public static byte[] toByte(String hexString) {
        // An odd-length string loses its last character, and a non-hex pair throws
        // NumberFormatException. Parsing yields 0–255 and byteValue wraps values above 127, so
        // "FF" becomes -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }

    /**
     * 将byte[]转换为16进制
     */
    @SuppressWarnings("restriction")
    public static String toHex(byte[] buf) {
        // A null array yields an empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHexByte(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // Shifting a negative byte right carries its sign bit in, so the 0x0f mask keeps each
        // index in 0–15. For example, byte -1 gives "FF" and 0x3A gives "3A".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
