/*
 * Callback receiving the body bytes, charset and content type of an asynchronous GET.
 */
package nortador.frame.net;

/**
 * 异步HTTP请求的回调函数
 * 
 */
public interface IHttpGetCallBack {
	void resultData(Object sender, byte[] fileData, String charset,
			String contentType);
}
