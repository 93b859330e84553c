/*
 * Encrypts and decrypts strings with AES in CBC mode through the provider registered as "BC",
 * using one fixed 16-character key and one fixed IV that both methods share, so Decrypt can
 * reverse Encrypt. Encrypt returns Base64 text and lets its exceptions propagate. Decrypt takes
 * that Base64 text and turns every failure into a null result.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper
{
	public static String Encrypt(String sSrc ) throws Exception
	{
		String EKEY="YOUR_AES_KEY_16B";
		if(EKEY == null)
		{
			MDLog.error("OPENDOORRES" , "EKEY NULL");
			return null;
		}
		// AES-128 needs a 16-byte key, so a key of any other length is logged and null is returned
		// instead of throwing.
		if(EKEY.length() != 16)
		{
			MDLog.error("OPENDOORRES" , "EKEY LENGTH");
			return null;
		}
		byte[] raw = EKEY.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding" , "BC");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec , new IvParameterSpec("2016021817301010".getBytes()));
		byte[] encrypted = cipher.doFinal(sSrc.getBytes());		
		
		// Base64.DEFAULT breaks long output into lines and ends it with a newline; Base64.decode
		// in Decrypt skips that whitespace.
		return new String(Base64.encode(encrypted, Base64.DEFAULT) , "UTF-8");
	}

	// 解密
	public static String Decrypt(String sSrc) throws Exception
	{		
		try
		{
			String EKEY="YOUR_AES_KEY_16B";
			if(EKEY == null)
			{
				MDLog.error("OPENDOORRES" , "EKEY NULL");
				return null;
			}
			if(EKEY.length() != 16)
			{
				MDLog.error("OPENDOORRES" , "EKEY LENGTH");
				return null;
			}
			byte[] raw = EKEY.getBytes("UTF-8");

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding" , "BC");
			// initialize the cipher to decrypt mode
			cipher.init(Cipher.DECRYPT_MODE, skeySpec , new IvParameterSpec("2016021817301010".getBytes()));
			byte[] data = Base64.decode(sSrc, Base64.DEFAULT);
			// The inner catch covers doFinal, where a wrong key or altered ciphertext fails with a
			// padding error. The outer catch covers a missing "BC" provider and malformed Base64.
			// Both paths print the exception and return null.
			try
			{
				byte[] decrypted = cipher.doFinal(data);
				return new String(decrypted);
			}
			catch (Exception e) 
			{
				System.out.println(e.toString());
				return null;
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
			return null;
		}
	}

	public static void test(String[] args) throws Exception {
		/*
		 * 此处使用AES-128-CBC加密模式，key需要为16位。
		 */
		String key = "YOUR_AES_KEY_16B";
		// 需要加密的字串
		String cSrc = "123456";
		System.out.println(cSrc);
		// 加密
		long lStart = System.currentTimeMillis();
		String enString = AESHelper.Encrypt(cSrc);
		long lUseTime = System.currentTimeMillis() - lStart;
		// 解密
		lStart = System.currentTimeMillis();
		AESHelper.Decrypt(enString);
		lUseTime = System.currentTimeMillis() - lStart;

	}
}
