/*
 * Turns JSON strings from the speech recognizer into values: a volume percentage, or a result
 * object holding the error code and, when that code is 0, the candidate texts and the best text.
 * Parse failures are printed and swallowed, so callers always get a value back.
 */
package phb.cet.ydt.recognize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizeParser {
	
	// 解析音量返回值，返回当前音量百分比
	public static int parseVolume(String json) {
		int percent = 0;
		try {
			// A missing key or malformed JSON leaves percent at 0.
			percent = new JSONObject(json).getInt("volume-percent");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return percent;
	}
	
	// 解析识别结果
	public static SpeechRecognizeResult parseResult(String json) {
		SpeechRecognizeResult result = new SpeechRecognizeResult();
		try {
			JSONObject jsonObject = new JSONObject(json);
			int error = jsonObject.getInt("error");
			result.setError(error);
			if(error == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("results_recognition");
				if(jsonArray != null && jsonArray.length() > 0) {
					String[] results = new String[jsonArray.length()];
					for(int i = 0; i < jsonArray.length(); i++) {
						results[i] = jsonArray.getString(i);
					}
					result.setResults(results);
				}
				String bestResult = jsonObject.getString("best_result");
				result.setBestResult(bestResult);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
