/*
 * Stand-in for cn.gardario.tts.offline.basic.TTSFactory of the offline speech synthesis SDK that
 * com.cyderia.mpctask.MpcTask uses (not to be had here). The players it makes hand the text on to
 * the host's android.speech.tts.TextToSpeech (Chinese voice where the host has one) and report
 * the host's progress to the TTSPlayerListener: engine started, play begin and end, stop, errors.
 * The app key is not checked: the host engine needs none.
 */
package cn.gardario.tts.offline.basic;

import java.util.Locale;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import cn.gardario.tts.offline.common.USCError;

public class TTSFactory {

	public static ITTSControl createTTSControl(Context context, String appKey) {
		return new HostTTSControl(context);
	}

	private static class HostTTSControl extends UtteranceProgressListener
			implements ITTSControl, TextToSpeech.OnInitListener {

		private final Context context;
		private TextToSpeech tts = null;
		private TTSPlayerListener listener = null;
		private boolean ready = false;
		// The engine failed to start: every text is reported as an error
		private boolean failed = false;
		// The text given before the engine has started; it is spoken once it has.
		private String pending = null;
		private int utterance = 0;

		HostTTSControl(Context context) {
			// The engine outlives any one screen, so it binds through the application
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		@Override
		public void setTTSListener(TTSPlayerListener listener) {
			this.listener = listener;
		}

		@Override
		public synchronized void init() {
			if (tts == null && !failed) {
				// A host without an engine reports the failure from inside the constructor
				TextToSpeech engine = new TextToSpeech(context, this);
				if (failed)
					engine.shutdown();
				else
					tts = engine;
			}
		}

		@Override
		public void onInit(int status) {
			String text;
			boolean ok;
			synchronized (this) {
				if (status == TextToSpeech.SUCCESS) {
					// null once released
					if (tts == null)
						return;
					tts.setLanguage(Locale.CHINA);
					tts.setOnUtteranceProgressListener(this);
					ready = true;
				} else {
					if (tts != null)
						tts.shutdown();
					tts = null;
					failed = true;
				}
				ok = ready;
				text = pending;
				pending = null;
			}
			if (!ok) {
				error(status, "语音引擎初始化失败");
				return;
			}
			if (listener != null)
				listener.onInitFinish();
			if (text != null)
				play(text);
		}

		@Override
		public void play(String text) {
			int ret;
			synchronized (this) {
				if (failed) {
					ret = TextToSpeech.ERROR;
				} else if (!ready) {
					pending = text;
					return;
				} else {
					utterance++;
					ret = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(utterance));
				}
			}
			if (ret != TextToSpeech.SUCCESS)
				error(ret, "语音播放失败");
		}

		@Override
		public synchronized void stop() {
			pending = null;
			if (tts != null)
				tts.stop();
		}

		@Override
		public synchronized void release() {
			pending = null;
			ready = false;
			if (tts != null) {
				tts.shutdown();
				tts = null;
			}
		}

		@Override
		public void onStart(String utteranceId) {
			if (listener != null)
				listener.onPlayBegin();
		}

		@Override
		public void onDone(String utteranceId) {
			if (listener != null)
				listener.onPlayEnd();
		}

		@Override
		public void onStop(String utteranceId, boolean interrupted) {
			if (listener != null)
				listener.onCancel();
		}

		@Override
		public void onError(String utteranceId) {
			error(TextToSpeech.ERROR, "语音播放失败");
		}

		@Override
		public void onError(String utteranceId, int errorCode) {
			error(errorCode, "语音播放失败");
		}

		private void error(int code, String msg) {
			if (listener != null)
				listener.onError(new USCError(code, msg));
		}
	}
}
