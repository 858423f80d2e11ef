/*
 * Stand-in for cn.gardario.tts.offline.basic.ITTSControl of the offline speech synthesis SDK that
 * com.cyderia.mpctask.MpcTask uses (not to be had here): a speech player made by TTSFactory.
 */
package cn.gardario.tts.offline.basic;

public interface ITTSControl {

	void setTTSListener(TTSPlayerListener listener);

	/** Starts the engine; the listener hears onInitFinish or onError. */
	void init();

	/** Speaks text, replacing what is playing. */
	void play(String text);

	/** Stops what is playing. */
	void stop();

	/** Shuts the engine down. */
	void release();
}
