/*
 * Stand-in for cn.gardario.tts.offline.common.USCError of the offline speech synthesis SDK that
 * com.cyderia.mpctask.MpcTask uses (not to be had here): the error a TTSPlayerListener is given,
 * with the host TextToSpeech's error code and a description.
 */
package cn.gardario.tts.offline.common;

public class USCError {

	private final int code;
	private final String msg;

	public USCError(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	@Override
	public String toString() {
		return "USCError " + code + ": " + msg;
	}
}
