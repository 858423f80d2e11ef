/*
 * Reads one top-level value from a JSON object string, returning 0 or null when the key is absent,
 * the text is not a JSON object, or the value cannot be converted; errors are printed, not thrown.
 */
package phb.cet.ydt.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MpUtil {

	public static int getIntFromJson(String json, String key) {
		int value = 0;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Checking has first means a missing key returns the default without an exception.
			if(jsonObject.has(key)) {
				value = jsonObject.getInt(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static long getLongFromJson(String json, String key) {
		long value = 0;
		try {
			JSONObject jsonObject = new JSONObject(json);
			if(jsonObject.has(key)) {
				value = jsonObject.getLong(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static String getStringFromJson(String json, String key) {
		String value = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			if(jsonObject.has(key)) {
				value = jsonObject.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
}
