/*
 * Serializes Java objects to JSON text by recursive dispatch on runtime type, with all output
 * going through one JSONStringer passed down the calls. Null becomes JSON null, arrays and
 * collections become JSON arrays, maps become objects, and booleans, numbers and strings or chars
 * become plain values. Anything else is a bean whose fields that have a matching get method become
 * string properties. A failure inside a branch is printed or skipped rather than thrown.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 提供简单的java bean 转换为JSON的功能<br>
 * 
 */
public class JsonHelper {
	private static String tag = "JSONHelper";

	/**
	 * 将普通java bean 与集合转换为JSON Strng <br>
	 * 
	 * @param bean
	 *            传入需要转换的java bean
	 */
	public static String toJson(Object bean) {
		JSONStringer stringer = new JSONStringer();
		writeValue(stringer, bean);
		return stringer.toString();
	}

	private static void writeValue(JSONStringer stringer, Object value) {
		if (isNullValue(value)) {
			try {
				stringer.value(null);
			} catch (JSONException e) {
				Log.w(tag, "No value");
			}
			return;
		}
		Class<?> classNeedToJSON = value.getClass();
		/* 判断value的类型是数组，字符,普通bean等 */
		if (isBean(classNeedToJSON)) {
			writeBean(stringer, value);
		} else if (isArray(classNeedToJSON)) {
			writeArray(stringer, value);
		} else if (isCollection(classNeedToJSON)) {
			writeCollection(stringer, (Collection<?>) value);
		} else if (isMap(classNeedToJSON)) {
			writeMap(stringer, (Map<?, ?>) value);
		} else {
			try {
				stringer.value(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private static void writeArray(JSONStringer stringer, Object value) {
		try {
			stringer.array();
			// Array.get boxes primitive elements, so int[] and Object[] are handled alike.
			for (int i = 0; i < Array.getLength(value); i++) {
				writeValue(stringer, Array.get(value, i));
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeCollection(JSONStringer stringer,
			Collection<?> value) {
		try {
			stringer.array();
			for (Object o : value) {
				writeValue(stringer, o);
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeMap(JSONStringer stringer, Map<?, ?> value) {
		try {
			stringer.object();
			for (Map.Entry<?, ?> entry : value.entrySet()) {
				// Keys are cast to String, so a non-String key throws and the catch below abandons
				// the rest of the map.
				stringer.key((String) entry.getKey());
				writeValue(stringer, entry.getValue());
			}
			stringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only fields declared on the runtime class, not inherited ones, in getDeclaredFields
	 * order. Every value is written as a string, so an int 5 becomes "5" and a null becomes JSON
	 * null.
	 */
	private static void writeBean(JSONStringer stringer, Object value) {
		try {
			stringer.object();
			Class<?> clazz = value.getClass();
			Method[] methods = clazz.getDeclaredMethods();
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				try {
					String fieldType = field.getType().getSimpleName();
					String fieldGetName = buildAccessorName(field.getName(),
							"get");
					// hasMethod matches by name only; getMethod then needs a public no-argument
					// getter, and if there is none the exception skips the field. Boolean fields
					// with is-style getters are never found.
					if (!hasMethod(methods, fieldGetName)) {
						continue;
					}
					Method fieldGetMet = clazz.getMethod(fieldGetName,
							new Class[] {});
					Object fieldVal = fieldGetMet.invoke(value, new Object[0]);
					String result = null;
					if ("Date".equals(fieldType)) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.US);
						// Dates use "yyyy-MM-dd HH:mm:ss"; a null Date throws here before the key
						// is written, so the field is omitted altogether.
						result = sdf.format((Date) fieldVal);
					} else {
						if (null != fieldVal) {
							result = String.valueOf(fieldVal);
						}
					}
					stringer.key(field.getName());
					writeValue(stringer, result);
				} catch (Exception e) {
					// An error in one field skips only that field.
					continue;
				}
			}
			stringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasMethod(Method[] methods, String methodName) {
		for (Method method : methods) {
			if (methodName.equals(method.getName())) {
				return true;
			}
		}
		return false;
	}

	public static String buildAccessorName(String fieldName, String prefix) {
		// Null or empty names give null; ("name","get") gives "getName".
		if (null == fieldName || "".equals(fieldName)) {
			return null;
		}
		String newPrefix = prefix;
		newPrefix += fieldName.substring(0, 1).toUpperCase()
				+ fieldName.substring(1);
		return newPrefix;
	}

	private static boolean isNullValue(Object o) {
		if (o instanceof JSONObject) {
			return JSONObject.NULL.equals(o);
		}
		return o == null;
	}

	private static boolean isSimpleType(Class<?> classZ) {
		// Primitive classes are listed as well as wrappers, but runtime values arrive boxed, so
		// the wrapper checks are what match.
		return isBoolean(classZ) || isNumber(classZ) || isString(classZ);
	}

	public static boolean isBoolean(Class<?> classZ) {
		return classZ != null
				&& (boolean.class.isAssignableFrom(classZ) || Boolean.class
						.isAssignableFrom(classZ));
	}

	public static boolean isNumber(Class<?> classZ) {
		return classZ != null
				&& (byte.class.isAssignableFrom(classZ)
						|| short.class.isAssignableFrom(classZ)
						|| int.class.isAssignableFrom(classZ)
						|| long.class.isAssignableFrom(classZ)
						|| float.class.isAssignableFrom(classZ)
						|| double.class.isAssignableFrom(classZ) || Number.class
							.isAssignableFrom(classZ));
	}

	public static boolean isString(Class<?> classZ) {
		return classZ != null
				&& (String.class.isAssignableFrom(classZ)
						|| char.class.isAssignableFrom(classZ) || Character.class
							.isAssignableFrom(classZ));
	}

	private static boolean isBean(Class<?> classZ) {
		return classZ != null && !isSimpleType(classZ)
				&& !isArray(classZ) && !isCollection(classZ) && !isMap(classZ);
	}

	public static boolean isArray(Class<?> classZ) {
		return classZ != null && classZ.isArray();
	}

	public static boolean isCollection(Class<?> classZ) {
		return classZ != null && Collection.class.isAssignableFrom(classZ);
	}

	public static boolean isMap(Class<?> classZ) {
		return classZ != null && Map.class.isAssignableFrom(classZ);
	}
}
