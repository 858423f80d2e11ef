/*
 * Stand-in for com.baidu.speech.EventManagerFactory of the Baidu speech recognition SDK. The "asr"
 * manager hands the work on to the host's speech recogniser (android.speech.SpeechRecognizer) and
 * reports what it hears in the event names and JSON shapes that phb.cet.ydt.recognize
 * .SpeechRecognizer and SpeechRecognizeParser read:
 *   asr.begin   when speech starts
 *   asr.volume  {"volume-percent":0..100}
 *   asr.end     when speech ends
 *   asr.partial {"error":0,"result_type":"partial_result"|"final_result",
 *                "results_recognition":[...],"best_result":"..."}
 *   asr.finish  {"error":0} after the final result, or {"error":code,"desc":"..."} on failure
 * The commands must come from the main thread, as the host recogniser requires.
 */
package com.baidu.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {

	public static EventManager create(Context context, String name) {
		if ("asr".equals(name))
			return new AsrManager(context);
		return null;
	}

	private static class AsrManager implements EventManager, RecognitionListener {
		private final Context context;
		private final List<EventListener> listeners = new ArrayList<EventListener>();
		private SpeechRecognizer recognizer;

		AsrManager(Context context) {
			this.context = context;
		}

		@Override
		public void registerListener(EventListener listener) {
			if (listener != null && !listeners.contains(listener))
				listeners.add(listener);
		}

		@Override
		public void unregisterListener(EventListener listener) {
			listeners.remove(listener);
			// With nobody listening any more, the host recogniser is released.
			if (listeners.isEmpty() && recognizer != null) {
				recognizer.destroy();
				recognizer = null;
			}
		}

		@Override
		public void send(String name, String params, byte[] data, int offset, int length) {
			if ("asr.start".equals(name)) {
				if (recognizer == null) {
					recognizer = SpeechRecognizer.createSpeechRecognizer(context);
					recognizer.setRecognitionListener(this);
				}
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
				intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
				recognizer.startListening(intent);
			} else if ("asr.stop".equals(name)) {
				if (recognizer != null)
					recognizer.stopListening();
			} else if ("asr.cancel".equals(name)) {
				if (recognizer != null)
					recognizer.cancel();
			}
		}

		private void fire(String name, JSONObject params) {
			String text = params == null ? null : params.toString();
			for (EventListener l : new ArrayList<EventListener>(listeners))
				l.onEvent(name, text, null, 0, 0);
		}

		private void fireResults(Bundle bundle, String type) {
			ArrayList<String> texts = bundle == null ? null
					: bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (texts == null || texts.isEmpty())
				return;
			try {
				JSONObject json = new JSONObject();
				json.put("error", 0);
				json.put("result_type", type);
				json.put("results_recognition", new JSONArray(texts));
				json.put("best_result", texts.get(0));
				fire("asr.partial", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
		}

		@Override
		public void onBeginningOfSpeech() {
			fire("asr.begin", null);
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			// The host reports about -2 dB (silence) to 10 dB (loud); mapped onto 0..100.
			int percent = Math.round((rmsdB + 2f) * 100f / 12f);
			percent = Math.max(0, Math.min(100, percent));
			try {
				JSONObject json = new JSONObject();
				json.put("volume-percent", percent);
				fire("asr.volume", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
			fire("asr.end", null);
		}

		@Override
		public void onError(int error) {
			try {
				JSONObject json = new JSONObject();
				json.put("error", error);
				json.put("desc", "speech recognizer error " + error);
				fire("asr.finish", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResults(Bundle results) {
			fireResults(results, "final_result");
			try {
				JSONObject json = new JSONObject();
				json.put("error", 0);
				fire("asr.finish", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			fireResults(partialResults, "partial_result");
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	}
}
