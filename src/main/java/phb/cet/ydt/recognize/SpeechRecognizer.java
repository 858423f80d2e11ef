/*
 * Wraps an "asr" event manager: start, stop and cancel send commands, and the registered event
 * listener turns engine events into calls on one OnRecognizeListener. Partial results are parsed
 * and kept in a shared field until the finish event reports them or reports an error. Construct
 * first, optionally set a listener, then start; release unregisters the event listener and drops
 * the manager.
 */
package phb.cet.ydt.recognize;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

public class SpeechRecognizer {

	public interface OnRecognizeListener {
		public void onStart();
		public void onFinish(String[] results, String best);
		public void onError();
		public void onStop();
		public void onVolume(int value);
	}
	
	private EventManager manager;
	private SpeechRecognizeResult result;
	
	/**
	 * Do-nothing listener used whenever none is set, so the event handler can call callbacks
	 * without null checks.
	 */
	private OnRecognizeListener defaultOnRecognizeListener = new OnRecognizeListener() {
		@Override
		public void onVolume(int value) {
		}
		
		@Override
		public void onStop() {
		}
		
		@Override
		public void onStart() {
		}
		
		@Override
		public void onFinish(String[] results, String best) {
		}
		
		@Override
		public void onError() {
		}
	};
	
	private EventListener eventListener = new EventListener() {
		@Override
		public void onEvent(String name, String params, byte[] data, int offset, int length) {
			if(name.equals("asr.begin")) {
				onRecognizeListener.onStart();
			}
			else if(name.equals("asr.volume")) {
				int value = SpeechRecognizeParser.parseVolume(params);
				// The 0–100 percentage becomes 0–33 by integer division, e.g. 75 becomes 25.
				value = value/3;//0-33
				onRecognizeListener.onVolume(value);
			}
			else if(name.equals("asr.end")) {
				onRecognizeListener.onStop();
			}
			else {
				if(name.equals("asr.partial")) {
					// Each partial event overwrites the stored result, so only the latest one
					// reaches onFinish.
					result = SpeechRecognizeParser.parseResult(params);
				}
				if(name.equals("asr.finish")) {
					// If there was no partial result since the last finish, or the stored one is
					// not ok, the finish event is reported as an error.
					if(result != null && result.isOk()) {
						onRecognizeListener.onFinish(result.getResults(), result.getBestResult());
						result = null;
					}
					else {
						onRecognizeListener.onError();
					}
				}
			}
		}
	};
	private OnRecognizeListener onRecognizeListener;
	
	public SpeechRecognizer(Context context) {
		manager = EventManagerFactory.create(context, "asr");
		manager.registerListener(eventListener);
		onRecognizeListener = defaultOnRecognizeListener;
	}
	
	public void start() {
		manager.send("asr.start", null, null, 0, 0);
	}
	
	public void stop() {
		manager.send("asr.stop", null, null, 0, 0);
	}
	
	public void cancel() {
		manager.send("asr.cancel", null, null, 0, 0);
	}
	
	public void release() {
		cancel();
		manager.unregisterListener(eventListener);
		manager = null;
		onRecognizeListener = null;
	}
	
	public void setOnRecognizeListener(OnRecognizeListener onRecognizeListener) {
		if(onRecognizeListener == null) {
			this.onRecognizeListener = defaultOnRecognizeListener;
		}
		else {
			this.onRecognizeListener = onRecognizeListener;
		}
	}
	
}
