/*
 * Holds static SDK-wide settings: a mutable tag prefix, a debug switch that gates toasts, and
 * helpers for the platform API level and compact timestamps.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.os.Build;

import java.util.Calendar;

public class SdkConfig
{
	private static String prefix = "MD";
	private static String infoTag = "CommonInfo";

	public static void setPrefix(String pref)
	{
		prefix = pref;
	}
	
	public static String getPrefix(){
		return prefix;
	}
	
	
	/**
	 * Public and mutable; CommonUtils.showToast reads it on every call.
	 */
	public static boolean debugEnabled = true;

	
	public static int getSdkInt()
	{
		int sdkInt;
		try
		{
			sdkInt = Build.VERSION.SDK_INT;
		}
		catch (Exception e)
		{
			// Falls back to 17 if the build constant cannot be read.
			sdkInt = 17;
		}
		return sdkInt;
	}
	
	public final static String formatTimestamp(Calendar ca)
	{
        // Builds yyyyMMddHHmmss with two-digit padding; MONTH is zero-based, so index 2, day 5 at
        // 09:07:03 gives the year followed by "0305090703". The year is not padded.
        return Integer. toString(ca.get(Calendar.YEAR))
                + ((ca.get(Calendar.MONTH) + 1) >= 10 ? (ca.get(Calendar.MONTH) + 1):("0"+(ca.get(Calendar.MONTH) + 1)))
                + ((ca.get(Calendar.DATE)) >= 10 ? (ca.get(Calendar.DATE)):("0"+(ca.get(Calendar.DATE))))
                + (ca.get(Calendar.HOUR_OF_DAY) >= 10 ? ca.get(Calendar.HOUR_OF_DAY):("0"+ca.get(Calendar.HOUR_OF_DAY)))
                + (ca.get(Calendar.MINUTE) >= 10 ? ca.get(Calendar.MINUTE):("0"+ca.get(Calendar.MINUTE)))
                + (ca.get(Calendar.SECOND) >= 10 ? ca.get(Calendar.SECOND):("0"+ca.get(Calendar.SECOND)));
	}
	
	public static boolean isApi18OrLater()
	{
		// True for API level 18 and above, using the fallback level when the real one cannot be
		// read.
		return getSdkInt() >= 18;
	}
}
