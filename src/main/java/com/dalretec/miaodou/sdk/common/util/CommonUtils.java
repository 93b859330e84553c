/*
 * Null-tolerant helpers that read org.json values with defaults, test strings for emptiness, show
 * debug-only toasts, report device and network state, sleep, and format bytes as lowercase hex.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils
{
	public static JSONObject getJsonObject(JSONArray jsarray, int i)
	{
		try
		{
			// A null array or an out-of-range index gives null instead of throwing.
			if (jsarray == null || i < 0 || i >= jsarray.length()) return null;
			return jsarray.getJSONObject(i);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
	
	public static String getString(JSONObject json, String item)
	{
		return getString(json, item, "");
	}

	public static String getString(JSONObject json, String item, String defaultValue)
	{
		try
		{
			// Only a missing key gives the default; an explicit JSON null reads back as "null" and
			// is mapped to "" below.
			if (json == null || !json.has(item)) return defaultValue;

			String value = json.getString(item).trim();
			if (value.equals("null"))
				value = "";

			return value;
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
	
	public static int getInt(JSONObject json, String item)
	{
		return getInt(json, item, 0);
	}

	public static int getInt(JSONObject json, String item, int defaultValue)
	{
		try
		{
			if (json == null || !json.has(item)) return defaultValue;

			// A numeric string such as "42" is coerced to 42; a non-numeric value falls to the
			// catch and gives the default.
			return json.getInt(item);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
	
	public static JSONObject getJsonObject(JSONObject json, String item)
	{
		try
		{
			// A missing key or a non-object value gives an empty JSONObject rather than null, so
			// callers can chain lookups.
			if (json != null && json.has(item))
			{
				return json.getJSONObject(item);
			}
			return new JSONObject();
		}
		catch (Exception e)
		{
			return new JSONObject();
		}

	}
	
	public static JSONArray getJsonArray(JSONObject json, String item)
	{
		try
		{
			if (json != null && json.has(item))
			{
				return json.getJSONArray(item);
			}
		}
		catch (Exception e)
		{
			// A present key whose value is not an array logs the whole object under the tag "test"
			// and returns an empty array.
			CommonUtils.logError("test", json.toString());
			return new JSONArray();
		}

		return new JSONArray();
	}
	
	public static boolean isEmpty(String str)
	{
		// Whitespace-only strings and the literal "null" (trimmed, so " null ") count as empty.
		if (str == null || str.trim().length() == 0 || str.trim().equals("null"))
			return true;
		return false;
	}

	public static boolean isNotEmpty(String str)
	{
		return !isEmpty(str);
	}
	
	public static void showToast(Context context, CharSequence text)
	{
		// Toasts appear only while SdkConfig.debugEnabled is true.
		if (SdkConfig.debugEnabled == false)
			return;

		if (text != null && text.length() > 0)
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void logError(String tag, String txt)
	{
		Log.e(tag, txt);
	}
	


	public static final String getDeviceInfo()
	{
		// Produces "MODEL,SDK_INT,RELEASE" from android.os.Build.
		StringBuffer deviceInfo = new StringBuffer();
		deviceInfo.append(android.os.Build.MODEL);
		deviceInfo.append(',');
		deviceInfo.append(android.os.Build.VERSION.SDK_INT);
		deviceInfo.append(',');
		deviceInfo.append(android.os.Build.VERSION.RELEASE);
		
		return deviceInfo.toString();
	}
	
	public static boolean isNetworkAvailable(Context context)
	{
		boolean result = false;
		
		try
		{
		    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = connectivity.getActiveNetworkInfo();
		    // False when there is no active network or when any lookup step throws.
		    if(info != null && info.isAvailable())
		    	result = true;

		}catch(Exception e )
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void sleep(long millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder("");
		// Null or empty input gives null, unlike AesCrypt.toHex, which gives "".
		if(b == null||b.length <= 0){
			return null;
		}
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single-digit values so each byte is two lowercase chars: 0x0A gives "0a".
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString();
	}
}
