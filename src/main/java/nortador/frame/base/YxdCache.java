/*
 * Process-wide key/value store kept in four static maps, one per value type, with no eviction;
 * each type has its own namespace, so the same key can hold an int and a string at once.
 */
package nortador.frame.base;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;

/*
 * 数据缓存类
 */
public final class YxdCache {
	protected static HashMap<String, Integer> intCache = new HashMap<String, Integer>();
	protected static HashMap<String, Long> longCache = new HashMap<String, Long>();
	protected static HashMap<String, String> strCache = new HashMap<String, String>();
	protected static HashMap<String, Bitmap> bmpCache = new HashMap<String, Bitmap>();

	public static int getInt(String key, int defaultValue) {
		Integer v = intCache.get(key);
		return v != null ? v.intValue() : defaultValue;
	}

	public static long getLong(String key, long defaultValue) {
		Long v = longCache.get(key);
		return v != null ? v.longValue() : defaultValue;
	}
	
	public static String getString(String key) {
		return strCache.get(key);
	}
	
	public static Bitmap getBitmap(String key) {
		return bmpCache.get(key);
	}
	
	/**
	 * Empty or null keys are ignored, so lookups with them fall back to the default or null.
	 */
	public static void put(String key, int value) {
		if(!TextUtils.isEmpty(key))
			intCache.put(key, Integer.valueOf(value));
	}
	
	public static void put(String key, long value) {
		if(!TextUtils.isEmpty(key))
			longCache.put(key, Long.valueOf(value));
	}
	
	/**
	 * A null string value is stored, unlike a null Bitmap, and reads back the same as a missing
	 * key.
	 */
	public static void put(String key, String value) {
		if(!TextUtils.isEmpty(key))
			strCache.put(key, value);
	}
	
	public static void put(String key, Bitmap value) {
		if(!TextUtils.isEmpty(key) && value != null)
			bmpCache.put(key, value);
	}
}
