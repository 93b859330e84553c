/*
 * Wraps native routines that encrypt and decrypt with a byte key. The Java paths pad or cut the
 * input to one 16-byte block before the native call, while the WithNative paths pass strings
 * straight to native code. Calls fail with UnsatisfiedLinkError unless a library providing these
 * natives is loaded.
 */
package com.dalretec.miaodou.sdk.common.util;

public class NativeCryptUtil {

    public static String encryptToHex(String text, String key) throws Exception {
        // The key is passed as raw string bytes here, whereas decryptToText hex-decodes its key.
        String hexResult = bytesToHex(encryptBlock(text.getBytes(), key.getBytes()));
        // Pads the hex with '0' to a multiple of 16 chars: a 10-char result gains 6 zeros, a
        // 32-char result is unchanged.
        if (hexResult.length() % 16 != 0)
            hexResult += ("0000000000000000000000000000000000000000000000000"
                    .substring(0, 16 - (hexResult.length() % 16)));
        return hexResult;
    }

    public static String encryptWithNative(String text, String key) {
        return nativeEncryptEncode(text, key);
    }

    public static String decryptToText(String text, String key) throws Exception {
        // The ciphertext is taken as the string's raw bytes, not hex-decoded, and the plaintext is
        // decoded with the default charset.
        byte[] obj = text.getBytes();
        obj = decryptBlock(obj, hexToBytes(key));
        return new String(obj);
    }

    public static String decryptWithNative(String text, String key) {
        return nativeDecryptDecode(text, key);
    }

    private static byte[] encryptBlock(byte[] text, byte[] key) throws Exception {
        if (null == text || null == key)
            return null;
        // Only the first 16 bytes of text are used; longer input is truncated and shorter input
        // zero-filled.
        byte[] tmp = new byte[16];
        for (int i = 0; i < 16; i++) {
            if (i < text.length) {
                tmp[i] = text[i];
            } else {
                tmp[i] = 0;
            }
        }

        return nativeEncrypt(tmp, key, key.length);
    }

    private static byte[] decryptBlock(byte[] text, byte[] key) throws Exception {
        if (null == text || null == key)
            return null;
        byte[] tmp = new byte[16];
        for (int i = 0; i < 16; i++) {
            if (i < text.length) {
                tmp[i] = text[i];
            } else {
                tmp[i] = 0;
            }
        }

        return nativeDecrypt(tmp, key, key.length);
    }

    public static byte[] hexToBytes(String hex) {
        // Reads two hex chars per byte; an odd trailing char is ignored ("ABC" gives one byte
        // 0xAB), and non-hex text throws NumberFormatException.
        byte d[] = new byte[hex.length() / 2];
        for (int i = 0; i < d.length; i++)
            d[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        return d;
    }

    public static String bytesToHex(byte[] ba) {
        // Null gives "", and bytes are rendered as uppercase hex.
        if (ba == null)
            return "";
        StringBuffer sb = new StringBuffer(ba.length * 2);
        for (byte b : ba)
            appendHexByte(sb, b);
        return sb.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        String HEX_DIGITS = "0123456789ABCDEF";
        sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0F)).append(HEX_DIGITS.charAt(b & 0x0F));
    }

    private static native byte[] nativeEncrypt(byte[] content, byte[] password, int pwdlen);

    private static native byte[] nativeDecrypt(byte[] content, byte[] password, int pwdlen);

    private static native String nativeEncryptEncode(String content, String password);

    private static native String nativeDecryptDecode(String content, String password);

}
