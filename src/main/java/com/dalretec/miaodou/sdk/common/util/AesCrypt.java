/*
 * Encrypts a payload with AES in ECB mode without padding, using a 16-byte key taken from a
 * string's default-charset bytes, and renders bytes as uppercase hex.
 */
package com.dalretec.miaodou.sdk.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypt
{
	public static byte[] encrypt(String text, byte[] dataPayload) throws Exception
	{
		return encryptBlock(text.getBytes(), dataPayload);
	}

	private static byte[] encryptBlock(byte[] raw, byte[] dataPayload) throws Exception {
		// The key is the first 16 bytes of raw, zero-filled when shorter: "abc" gives 61 62 63
		// followed by 13 zero bytes.
		byte[] tmp = new byte[16];
		for (int i = 0 ; i < 16 ; i++) {
			if (i < raw.length) {
				tmp[i] = raw[i];
			}
			else {
				tmp[i] = 0;
			}
		}
		SecretKeySpec skeySpec = new SecretKeySpec(tmp, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		// With NoPadding, dataPayload must be a multiple of 16 bytes long or doFinal throws.
		return cipher.doFinal(dataPayload);
	}
	
	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}
	public static String toHex(byte[] buf) {
		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2*buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}
		return result.toString();
	}
	private static final String HEX_DIGITS = "0123456789ABCDEF"; 
	/**
	 * Masking with 0x0F removes the sign extension of negative bytes, so -1 becomes "FF" with the
	 * high nibble first.
	 */
	private static void appendHexByte(StringBuffer buf1, byte b) { 
	   buf1.append(HEX_DIGITS.charAt((b >> 4) & 0x0F)) 
	       .append(HEX_DIGITS.charAt(b & 0x0F));
	}
}
