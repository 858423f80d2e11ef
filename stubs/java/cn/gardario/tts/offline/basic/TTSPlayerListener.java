/*
 * Stand-in for cn.gardario.tts.offline.basic.TTSPlayerListener of the offline speech synthesis SDK
 * that com.cyderia.mpctask.MpcTask uses (not to be had here): the events an ITTSControl reports.
 */
package cn.gardario.tts.offline.basic;

import cn.gardario.tts.offline.common.USCError;

public interface TTSPlayerListener {

	/** The engine is ready to play. */
	void onInitFinish();

	/** Synthesized speech is being buffered. */
	void onBuffer();

	/** A text starts to sound. */
	void onPlayBegin();

	/** A text has been spoken to its end. */
	void onPlayEnd();

	/** A text was stopped before its end. */
	void onCancel();

	/** Starting the engine or playing a text failed. */
	void onError(USCError error);
}
