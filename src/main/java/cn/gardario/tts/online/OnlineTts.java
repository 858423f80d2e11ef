/*
 * Drives online text-to-speech. speak() builds a configured TtsSession and then an AudioUploader
 * that synthesizes the text. Two listener objects turn their callbacks into messages for a
 * MessageHandler bound to channel. Audio from the uploader is written into the session, so speak()
 * creates the session before the uploader. Messages go out only after init() has created the
 * handler; until then sendMessage and sendEvent drop them.
 */
package cn.gardario.tts.online;

import android.content.Context;

import java.util.List;

public class OnlineTts {

	private static final int MSG_START = 1;
	private static final int MSG_FINISH = 2;
	private static final int MSG_STOP = 4;
	private static final int MSG_PROGRESS = 5;
	private static final int MSG_ERROR = 13;
	private static final int MSG_RESERVED = 14;
	private static final int MSG_AUDIO_DATA = 16;
	/**
	 * Static, so every OnlineTts shares the handler from the most recent init() call, and all
	 * their messages go to that call's channel.
	 */
	private static MessageHandler handler;

	AudioUploader uploader = null;
	TtsSession session = null;
	ResultListener resultListener = null;
	private TtsConfig config = TtsConfig.getInstance();
	String result = "";
	private int retryCount = 3;
	public boolean enabled = true;
	private String appKey;
	private boolean keepAlive = false;
	private int pollInterval = 500;
	public TtsChannel channel = new EngineChannel(this);

	private StatusListener listener = new EngineStatusListener(this);
	private AudioListener audioListener = new EngineAudioListener(this);

	void sendMessage(int msgId, Object param) {
		if (handler != null) {
			handler.obtainMessage(msgId, param).sendToTarget();
		}
	}

	final void sendEvent(int msgId) {
		if (handler != null) {
			handler.sendEmptyMessage(msgId);
		}
	}

	private boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * Hands the outgoing session to release(10000) before speak() overwrites the session field.
	 */
	private void startTimer() {
		if (session != null) {
			session.release(10000);
		}
	}

	final void stopSession() {
		if (session != null) {
			session.cancel();
		}
	}

	final void cancelUpload() {
		if ((uploader != null) && (!uploader.isCanceled())) {
			uploader.cancel();
		}
	}

	public String getVersion() {
		return "1.0.18";
	}

	public void setPollInterval(int alive_interval) {
		pollInterval = alive_interval;
	}

	public void init(Context context) {
		handler = new MessageHandler(channel);
		TtsUtil.init(context);
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void writeText(String paramString, short paramShort) {
		config.write(new String(paramString), paramShort);
	}

	/**
	 * Creates no session and does not replace one, so audio goes to whichever session an earlier
	 * speak() left, if any.
	 */
	public void start(List<byte[]> paramList) {
		result = "";
		config.clientInfo = TtsUtil.getClientInfo();
		cancelUpload();
		this.uploader = new AudioUploader(config);
		this.uploader.setListener(audioListener);
		this.uploader.start();
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Lets the session finish instead of cancelling it as reset() does, then stops any upload that
	 * is still live.
	 */
	public void stop() {
		if (this.session != null) {
			this.session.finish();
		}
		cancelUpload();
	}

	public void setChunkSize(int size) {
		config.chunkSize = size;
	}

	public void speak(String text) {
		result = "";
		cancelUpload();
		startTimer();

		// retryCount, appKey, keepAlive and pollInterval are read here, so their setters affect
		// only the next speak() call.
		session = new TtsSession(isKeepAlive(), retryCount);
		this.session.setAppKey(appKey);
		this.session.setKeepAlive(isKeepAlive());
		this.session.setPollInterval(pollInterval);
		this.session.setListener(listener);
		this.session.start();

		// The uploader gets audioListener, whose onAudio writes into the session built just above.
		this.config.clientInfo = TtsUtil.getClientInfo();
		this.uploader = new AudioUploader(this.config);
		this.uploader.setListener(this.audioListener);
		this.uploader.synthesize(text);
	}

	public void reset() {
		stopSession();
		cancelUpload();
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setVoice(String voice) {
		config.setVoice(voice);
	}

	public TtsConfig getConfig() {
		return config;
	}

	public String getResult() {
		return result;
	}
	
}
