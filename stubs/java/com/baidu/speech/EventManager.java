/*
 * Stand-in for com.baidu.speech.EventManager of the Baidu speech recognition SDK: takes the
 * commands "asr.start", "asr.stop" and "asr.cancel" and reports events to its listeners. Used by
 * phb.cet.ydt.recognize.SpeechRecognizer; EventManagerFactory makes the instance.
 */
package com.baidu.speech;

public interface EventManager {
	void registerListener(EventListener listener);

	void unregisterListener(EventListener listener);

	void send(String name, String params, byte[] data, int offset, int length);
}
