/*
 * Stand-in for com.baidu.speech.EventListener of the Baidu speech recognition SDK: receives the
 * recogniser's events by name ("asr.begin", "asr.volume", "asr.end", "asr.partial", "asr.finish")
 * with their JSON parameters. Used by phb.cet.ydt.recognize.SpeechRecognizer.
 */
package com.baidu.speech;

public interface EventListener {
	void onEvent(String name, String params, byte[] data, int offset, int length);
}
