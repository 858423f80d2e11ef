/*
 * Wraps HTTP GET, POST, file download, image fetch and host-name lookup, most with both a blocking
 * form and an asynchronous form. The asynchronous forms fill a YxdRequestObj subclass with URL,
 * context and callbacks and hand it to YxdExecBase.ExecuteRequest; each subclass's Execute
 * override runs the matching blocking call of this class. Most GET paths end in HttpGetRequest or
 * the progress-reporting HttpGet, which stream the response into a caller-supplied OutputStream.
 * Every POST path builds an HttpEntity and ends in the HttpEntity overload of httpPost. Failures
 * are mostly turned into null, false, an empty string or an "Error..." text rather than thrown.
 */
package nortador.frame.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.base.YxdRequestObj;
import nortador.frame.common.MCommon;

/**
 * HTTP操作类
 * 
 */
public class YxdHttp {
	/**
	 * 将指定的web网站域名转换成IP地址
	 * 
	 * @param strUrl
	 *            域名
	 * @return 成功转换后的IP地址
	 */
	public static String DomainNameToAddr(String strUrl) {
		String httpUrl = null;
		InetAddress address;
		try {
			address = InetAddress.getByName(strUrl);
			httpUrl = address.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpUrl;
	}

	/**
	 * Request object for the asynchronous lookup: url holds the host name going in, and Execute
	 * overwrites it with the resolved address, or null.
	 */
	public static class YxdExecuteHttpDNSObj extends YxdRequestObj {
		public String url;

		@Override
		protected void Execute() {
			url = YxdHttp.DomainNameToAddr(url);
		}

		@Override
		protected Object getSender() {
			// Reports the resolved address as the sender, so after Execute it is the IP text
			// rather than the host name.
			return url;
		}
	}

	/**
	 * In asynchronous mode this returns null at once and the address is only available through the
	 * request object; in blocking mode it returns the lookup result directly.
	 */
	public static String DomainNameToAddr(Context context, String strUrl,
			boolean Async, int sdcardMode, INotifyEvent OnComplete) {
		String httpUrl = null;
		if (Async) {
			YxdExecuteHttpDNSObj execObj = new YxdExecuteHttpDNSObj();
			execObj.Owner = null;
			execObj.url = strUrl;
			execObj.context = context;
			execObj.OnComplete = OnComplete;
			YxdExecBase.ExecuteRequest(null, execObj, sdcardMode);
		} else {
			httpUrl = DomainNameToAddr(strUrl);
		}

		return httpUrl;
	}

	/**
	 * 异步HTTP GET请求
	 * 
	 * @param URL
	 * @param getCallBack
	 */
	public static void HttpGet(final Context context, String URL,
			final IHttpGetCallBack getCallBack) {
		HttpGet(context, URL, getCallBack, null, 0);
	}

	public static void HttpGet(final Context context, String URL,
			final IHttpGetCallBack getCallBack, int sdCard) {
		HttpGet(context, URL, getCallBack, null, sdCard);
	}

	/**
	 * With a null callback nothing happens; an empty or null URL reports four nulls to the
	 * callback on the calling thread without sending any request.
	 */
	public static void HttpGet(final Context context, String URL,
			final IHttpGetCallBack getCallBack, INotifyEvent procData,
			int sdCard) {
		if (getCallBack != null) {
			if (TextUtils.isEmpty(URL)) {
				getCallBack.resultData(null, null, null, null);
			} else {
				final YxdExecuteHttpReqObj execObj = new YxdExecuteHttpReqObj();
				// Adapter from the generic notify event to IHttpGetCallBack: it casts the sender
				// back to the request object and passes its buffer, charset and content type, or
				// four nulls when no object arrives.
				execObj.CallBack = new INotifyEvent() {
					public void exec(Object sender) {
						final YxdExecuteHttpReqObj obj = (YxdExecuteHttpReqObj) sender;
						if (obj != null) {
							getCallBack.resultData(obj, obj.resultAsBytes(),
									obj.contentCharset, obj.contentType);
						} else {
							getCallBack.resultData(null, null, null, null);
						}
					}
				};
				execObj.URL = URL;
				execObj.Owner = null;
				execObj.context = context; // Android专用
				// Stored as ProcResult, which Execute invokes only when a non-empty body was
				// received.
				execObj.ProcResult = procData;
				YxdExecBase.ExecuteRequest(null, execObj, sdCard);
			}
		}
	}

	/**
	 * Decodes with the charset parsed from the Content-Type header, falling back to the platform
	 * default; a failed request gives "" and an unknown charset name throws
	 * UnsupportedEncodingException.
	 */
	public static String HttpGetStr(String URL) throws IOException {
		String FileString;
		YxdExecuteHttpReqObj reqobj = new YxdExecuteHttpReqObj();
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		if (HttpGetRequest(URL, s, reqobj)) {
			if (reqobj.contentCharset == null
					|| reqobj.contentCharset.length() == 0)
				FileString = s.toString();
			else
				FileString = s.toString(reqobj.contentCharset);
		} else {
			FileString = "";
		}

		return FileString;
	}

	/**
	 * Same as the one-argument form, but sends the given Referer header.
	 */
	public static String HttpGetStr(String URL, String referer)
			throws IOException {
		String FileString;
		YxdExecuteHttpReqObj reqobj = new YxdExecuteHttpReqObj();
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		if (HttpGetRequest(URL, referer, s, reqobj)) {
			if (reqobj.contentCharset == null
					|| reqobj.contentCharset.length() == 0)
				FileString = s.toString();
			else
				FileString = s.toString(reqobj.contentCharset);
		} else {
			FileString = "";
		}

		return FileString;
	}

	/**
	 * Form-encodes the pairs as application/x-www-form-urlencoded.
	 */
	public static String httpPost(String URL, List<NameValuePair> params,
			String encoding) {

		return httpPost(URL, params, encoding,
				"application/x-www-form-urlencoded");
	}

	public static String httpPost(String URL, String params, String ContentType) {
		return httpPost(URL, params, "UTF-8", ContentType);
	}

	/**
	 * A null params posts without a body; an empty encoding builds the entity with the library's
	 * default charset; an unsupported encoding name returns the "StringEntity Failed." marker
	 * instead of throwing.
	 */
	public static String httpPost(String URL, String params, String encoding,
			String ContentType) {
		String FileString = "Error: StringEntity Failed.";
		try {
			if (params != null)
				FileString = httpPost(URL, TextUtils.isEmpty(encoding)
						? new StringEntity(params)
						: new StringEntity(params, encoding), encoding,
						ContentType);
			else
				FileString = httpPost(URL, (HttpEntity) null, encoding,
						ContentType);
		} catch (UnsupportedEncodingException e) {
		}

		return FileString;
	}

	/**
	 * Builds a multipart body: File values become file parts and every other value is sent as its
	 * String.valueOf text in the given encoding, so a null value is sent as "null".
	 */
	public static String httpPost(String URL, Map<String, Object> params,
			String encoding) {
		MultipartEntity entity = new MultipartEntity();

		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() instanceof File) {
				File file = (File) entry.getValue();
				FileBody value = new FileBody(file);
				entity.addPart(entry.getKey(), value);
			} else {
				try {
					entity.addPart(entry.getKey(), new StringBody(
							String.valueOf(entry.getValue()), Charset
									.forName(encoding)));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		// An empty content type means no explicit header is set, so nothing replaces the multipart
		// entity's own content type.
		return httpPost(URL, entity, encoding, "");
	}

	/**
	 * Same null and unsupported-encoding behaviour as the String overload, with "Error:
	 * UrlEncodedFormEntity Failed." as the marker.
	 */
	public static String httpPost(String URL, List<NameValuePair> params,
			String encoding, String ContentType) {
		String FileString;
		if (params != null) {
			FileString = "Error: UrlEncodedFormEntity Failed.";
			try {
				FileString = httpPost(URL, new UrlEncodedFormEntity(params,
						encoding), encoding, ContentType);
			} catch (UnsupportedEncodingException e) {
			}
		} else
			FileString = httpPost(URL, (HttpEntity) null, encoding, ContentType);
		return FileString;
	}

	/**
	 * 发送POST HTTP请求
	 * 
	 * @param ContentType
	 *            MIME类型
	 */
	public static String httpPost(String URL, HttpEntity params,
			String encoding, String ContentType) {
		// Every call creates its own DefaultHttpClient and shuts its connection manager down in
		// finally, so no connections are reused between calls.
		HttpPost httpRequest = new HttpPost(URL);
		// Stays as the result when execute or decoding throws, since the catch block is empty.
		String FileString = "Error: Network anomalies.";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 添加http头信息
		try {
			// The encoding argument is also used to decode a 200 response; without one,
			// EntityUtils picks the charset from the response entity or its own default.
			if (params != null)
				httpRequest.setEntity(params);
			if (!TextUtils.isEmpty(ContentType))
				httpRequest.setHeader("Content-Type", ContentType);
			// 取得HTTP Response
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取返回的数据
				if (encoding != null && encoding.length() != 0)
					FileString = EntityUtils.toString(httpResponse.getEntity(),
							encoding);
				else
					FileString = EntityUtils.toString(httpResponse.getEntity());
			} else {
				// Any other status, for example 404, yields "Error:" followed by the status line,
				// such as "Error:HTTP/1.1 404 Not Found".
				FileString = "Error:"
						+ httpResponse.getStatusLine().toString();
			}
		} catch (Exception e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return FileString;
	}

	/**
	 * Delegates with UTF-8 as the encoding.
	 */
	public static String httpPost(Context context, String URL,
			List<NameValuePair> params, String ContentType, boolean Async,
			int sdCard, INotifyEvent OnComplete) {
		return httpPost(context, URL, params, "UTF-8", ContentType, Async,
				sdCard, OnComplete);
	}

	/**
	 * Delegates with UTF-8 as the encoding.
	 */
	public static String httpPost(Context context, String URL, String data,
			String ContentType, boolean Async, int sdCard,
			INotifyEvent OnComplete) {
		return httpPost(context, URL, data, "UTF-8", ContentType, Async,
				sdCard, OnComplete);
	}

	/**
	 * Runs asynchronously only when Async is true and OnComplete is non-null, and then returns
	 * null; otherwise it blocks and returns the response text or an error marker. A null
	 * ContentType keeps the request object's form-urlencoded default in the asynchronous path,
	 * whereas the blocking path then sets no explicit header.
	 */
	public static String httpPost(Context context, String URL, String data,
			String encoding, String ContentType, boolean Async, int sdCard,
			INotifyEvent OnComplete) {
		String FileString = null;
		if (Async && OnComplete != null) {
			YxdHttpPostReqObj execObj = new YxdHttpPostReqObj();
			execObj.url = URL;
			execObj.data = data;
			execObj.encoding = encoding;
			execObj.OnComplete = OnComplete;
			execObj.Owner = null;
			execObj.context = context;
			if (ContentType != null)
				execObj.ContentType = ContentType;
			YxdExecBase.ExecuteRequest(null, execObj, sdCard);
		} else {
			FileString = httpPost(URL, data, encoding, ContentType);
		}
		return FileString;
	}

	/**
	 * Same dispatch as the String overload, with the pairs carried in params instead of data.
	 */
	public static String httpPost(Context context, String URL,
			List<NameValuePair> params, String encoding, String ContentType,
			boolean Async, int sdCard, INotifyEvent OnComplete) {
		String FileString = null;
		if (Async && OnComplete != null) {
			YxdHttpPostReqObj execObj = new YxdHttpPostReqObj();
			execObj.url = URL;
			execObj.params = params;
			execObj.encoding = encoding;
			execObj.OnComplete = OnComplete;
			execObj.context = null;
			execObj.Owner = null;
			execObj.context = context;
			if (ContentType != null)
				execObj.ContentType = ContentType;
			YxdExecBase.ExecuteRequest(null, execObj, sdCard);
		} else {
			FileString = httpPost(URL, params, encoding, ContentType);
		}
		return FileString;
	}

	/**
	 * 发送POST HTTP异步请求
	 */
	public static class YxdHttpPostReqObj extends YxdRequestObj {
		public String url;
		public String ContentType;
		public List<NameValuePair> params;
		public String encoding;
		public String data;

		/**
		 * Defaults to form encoding, so a request built without a content type still posts as a
		 * form.
		 */
		public YxdHttpPostReqObj() {
			ContentType = "application/x-www-form-urlencoded";
		}

		@Override
		protected void Execute() {
			try {
				if (url != null && url.length() != 0) {
					// A non-empty data string takes precedence; params is used only when data is
					// null or empty.
					if (TextUtils.isEmpty(data)) {
						ResultContent = httpPost(url, params, encoding,
								ContentType);
					} else {
						ResultContent = httpPost(url, data, encoding,
								ContentType);
					}
				} else {
					// An empty or null url leaves ResultContent null without sending any request.
					ResultContent = null;
				}
				// Set after either branch, including the empty-url case; it stays unchanged only
				// when an exception escapes httpPost.
				ResultCode = 1;
			} catch (Exception e) {
				ResultContent = null;
			}
		}
	}

	/**
	 * 返回从指定URL返回二进制数据
	 */
	public static byte[] HttpGetBytes(String URL) throws IOException {
		// Returns null when the URL is null or the read fails; a Content-Length of 0 gives an
		// empty array, and a malformed URL throws.
		byte[] result = null;
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		if (HttpGetRequest(URL, s, null)) {
			result = s.toByteArray();
		}
		return result;
	}

	public static boolean HttpGet(String url, OutputStream stream)
			throws IOException {
		return HttpGetRequest(url, stream, null);
	}

	/**
	 * Sends no Referer.
	 */
	public static boolean HttpGetRequest(String url, OutputStream stream,
			YxdExecuteHttpReqObj reqobj) throws IOException {
		return HttpGetRequest(url, null, stream, reqobj);
	}

	public static boolean HttpGetRequest(String url, String referer,
			OutputStream stream, YxdExecuteHttpReqObj reqobj)
			throws IOException {
		// Returns false for a null url or stream or for any failure inside the try;
		// MalformedURLException and errors from openConnection propagate instead. A Content-Length
		// of 0 skips reading and leaves reqobj untouched but still returns true, while an unknown
		// length (-1) reads to the end of the stream.
		boolean ok = true;
		if (url == null || stream == null) {
			ok = false;
		} else {
			URL u = new URL(url);
			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			if (referer != null && referer.length() > 0) {
				con.setRequestProperty("Referer", referer);
			}
			try {
				// Only the read timeout is set; the connect timeout keeps the connection's
				// default.
				con.setReadTimeout(10000); // 设置读取超时为10秒
	
				int size = con.getContentLength();
				if (size != 0) {
					InputStream in = con.getInputStream();
					// Copies in 8192-byte chunks; the input stream is closed even when a write
					// fails, and the output stream is left open for the caller.
					byte[] bytes = new byte[8192];
					try {
						int c;
	
						while ((c = in.read(bytes)) != -1) {
							stream.write(bytes, 0, c);
						}
					} finally {
						in.close();
					}
					if (reqobj != null) {
						reqobj.contentType = con.getContentType();
						reqobj.contentCharset = null;
						if (reqobj.contentType != null
								&& reqobj.contentType.length() > 0) {
							// contentType is stored lowercased. Example: "Text/HTML;
							// Charset=UTF-8" becomes "text/html; charset=utf-8", "charset" is
							// found at 11 and "=" at 18, and contentCharset becomes everything
							// after it, "utf-8"; without a "charset" token it stays null.
							reqobj.contentType = reqobj.contentType
									.toLowerCase();
							int i = reqobj.contentType.indexOf("charset");
							if (i > 0)
								i = reqobj.contentType.indexOf("=", i);
							if (i > 0)
								reqobj.contentCharset = reqobj.contentType
										.substring(i + 1);
						}
					}
				}
			} catch (Exception e) {
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * 下载文件时的通知回调方法
	 * 
	 */
	public interface IDownloadPlanCallBack {
		/**
		 * 当需要通知下载进度时，将调用此方法
		 * 
		 * @param total
		 *            下载总长度
		 * @param count
		 *            已经下载的长度
		 */
		void onRecvData(int total, int count);

		/**
		 * 当下载过程中发生异常时，调用此方法
		 * 
		 * @param error
		 *            错误信息
		 */
		void onError(String error);
	}

	/**
	 * 下载文件
	 */
	public static boolean HttpGet(String url, OutputStream stream,
			IDownloadPlanCallBack onDownloadPlan) throws IOException {
		// Returns true only after the whole body is copied; failures while reading go to onError
		// and give false, while URL and connection-open errors propagate. No read timeout is set
		// here, and the stream is flushed but not closed, since the caller owns it.
		boolean ok = false;
		if (url != null && stream != null) {
			URL u = new URL(url);
			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			try {
				int size = con.getContentLength();
				int s = 0;
				if (onDownloadPlan != null)
					onDownloadPlan.onRecvData(size, s);
				InputStream in = con.getInputStream();
				byte[] bytes = new byte[8192];
				try {
					int c;

					while ((c = in.read(bytes)) != -1) {
						stream.write(bytes, 0, c);
						// Progress calls, with size -1 when the server sends no length: if reads
						// return 8192, 8192 and 3616 bytes of a 20000-byte body, the calls are
						// (20000,0), (20000,8192), (20000,16384), (20000,20000), then
						// (20000,20000) again after the loop.
						s += c;
						if (onDownloadPlan != null)
							onDownloadPlan.onRecvData(size, s);
					}
					if (onDownloadPlan != null)
						onDownloadPlan.onRecvData(size, size);
				} finally {
					stream.flush();
					in.close();
				}
				ok = true;
			} catch (Exception e) {
				if (onDownloadPlan != null) {
					onDownloadPlan.onError(e.getMessage());
				}
			}
		}
		return ok;
	}

	public static class YxdExecuteHttpReqObj extends YxdRequestObj {
		// 接收的数据缓冲区
		private byte[] recvBuf = null;
		// 请求的URL地址
		public String URL = null;
		/**
		 * Optional hook that Execute invokes with this object after a non-empty body is received.
		 */
		public INotifyEvent ProcResult = null;
		// 返回的文件字符集
		public String contentCharset = null;
		// 返回的文件类型
		public String contentType = null;

		@Override
		protected void Execute() {
			// Downloads the body into recvBuf through HttpGetRequest, which also fills contentType
			// and contentCharset from the headers; an IOException stores its message in
			// ErrorMessage and leaves recvBuf null.
			try {
				ByteArrayOutputStream s = new ByteArrayOutputStream();
				if (HttpGetRequest(URL, s, this)) {
					recvBuf = s.toByteArray();
					// 响应头未给出字符集时，从内容开头查找charset声明
					if (contentCharset == null && recvBuf.length > 150) {
						// Only bodies over 150 bytes are scanned, and only their first 1024 bytes,
						// decoded with the platform default charset.
						final String INdexCharset = "charset";
						String str;
						if (recvBuf.length > 1024) {
							byte[] buf = new byte[1024];
							System.arraycopy(recvBuf, 0, buf, 0, 1024);
							str = new String(buf);
							str = str.toLowerCase();
						} else
							str = (new String(recvBuf)).toLowerCase();
						int i = str.indexOf(INdexCharset);
						if (i > 0) {
							// Takes the text between the "=" after "charset" and the next double
							// quote when that quote is fewer than 16 characters past the "="; for
							// content="text/html; charset=gbk" this yields "gbk".
							int j = str.indexOf("\"", i);
							i = str.indexOf("=", i);
							if (j > 0 && i < j && (j - i) < 16)
								contentCharset = str.substring(i + 1, j);
						}
					}
				} else {
					recvBuf = null;
				}
			} catch (IOException e) {
				ErrorMessage = e.getMessage();
				recvBuf = null;
			}
			// ProcResult is skipped for failed or empty responses.
			if (recvBuf != null && recvBuf.length > 0) {
				if (ProcResult != null)
					ProcResult.exec(this);
			}
		}

		/**
		 * 返回接收数据的长度
		 * 
		 * @return the length of recvBuf if recvBuf is not null
		 */
		public int resultLength() {
			return recvBuf == null ? 0 : recvBuf.length;
		}

		/**
		 * 将接收到的数据作为二进制数据返回
		 * 
		 * @return Returns the recvBuf.
		 */
		public byte[] resultAsBytes() {
			return recvBuf;
		}

		/**
		 * 将接收到的二进制数据转换成字符串返回
		 */
		public String resultAsString() {
			// Returns null when there is no data or the charset name is unsupported; without a
			// charset it decodes with the platform default.
			String result;
			if (recvBuf != null && recvBuf.length != 0) {
				if (contentCharset == null || contentCharset.length() == 0) {
					result = new String(recvBuf);
				} else {
					result = null;
					try {
						result = new String(recvBuf, contentCharset);
					} catch (UnsupportedEncodingException e) {
					}
				}
			} else {
				result = null;
			}
			return result;
		}

		/**
		 * 取出html格式内的正文内容
		 */
		public static String getHtmlBody(final String value)
		{
			// The tags are searched case-insensitively in a lowercased copy, but the slice is cut
			// from the original text; only a bare "<body>" tag matches. Example:
			// "<HTML><BODY>hi</BODY></HTML>" gives start 6+6=12 and end 14, returning "hi". Input
			// shorter than 10 characters, or lacking either tag, comes back unchanged.
			String result = value;
			if (value != null && value.length() >= 10) {
				String s = value.toLowerCase();
				int i = s.indexOf("<body>");
				if (i >= 0) {
					int j = s.indexOf("</body>", i + 1);
					if (j >= i)
						result = value.substring(i + 6, j);
				}
			}
			return result;
		}

		/**
		 * Decodes with the given charset whatever contentCharset holds; returns null when there is
		 * no data or the name is unsupported.
		 */
		public String resultAsString(String charsetName) {
			String result = null;
			try {
				if (recvBuf != null)
					result = new String(recvBuf, charsetName);
			} catch (UnsupportedEncodingException e) {
			}
			return result;
		}

	}

	public static class YxdExecuteHttpDownReqObj extends YxdRequestObj {
		// 请求的URL地址
		public String url;
		public String filename;
		public IDownloadPlanCallBack onDownloadPlan;

		@Override
		protected void Execute() {
			// Uses the progress-capable three-argument HttpDownload; exceptions are only logged,
			// so failures surface through onDownloadPlan, not as a thrown error.
			try {
				HttpDownload(url, filename, onDownloadPlan);
			} catch (Exception e) {
				Log.e("exec", e.getMessage());
			}
		}
	}

	/**
	 * 下载文件
	 * 
	 * @param downUrl
	 *            下载文件的URL地址
	 * @param filename
	 *            本地保存的文件地址
	 * @param Async
	 *            是否异步下载
	 * @throws IOException
	 */
	public static void HttpDownload(final Context context, String downUrl,
			String filename, boolean Async, final INotifyEvent OnComplete)
			throws IOException {
		// Delegates without a progress callback.
		HttpDownload(context, downUrl, filename, Async, null, OnComplete);

	}

	/**
	 * 下载文件
	 * 
	 * @param downUrl
	 *            下载文件的URL地址
	 * @param filename
	 *            本地保存的文件地址
	 * @param Async
	 *            是否异步下载
	 * @param onDownloadPlan
	 *            下载进度回调
	 * @throws IOException
	 */
	public static void HttpDownload(final Context context, String downUrl,
			String filename, boolean Async,
			IDownloadPlanCallBack onDownloadPlan, final INotifyEvent OnComplete)
			throws IOException {
		// Asynchronous only when Async is true and OnComplete is non-null; otherwise it downloads
		// on the calling thread, and that path does not use onDownloadPlan.
		if (Async && OnComplete != null) {
			final YxdExecuteHttpDownReqObj execObj = new YxdExecuteHttpDownReqObj();
			execObj.url = downUrl;
			execObj.filename = filename;
			execObj.OnComplete = OnComplete;
			execObj.onDownloadPlan = onDownloadPlan;
			execObj.context = null;
			execObj.Owner = null;
			execObj.context = context;
			YxdExecBase.ExecuteRequest(null, execObj, 0);
		} else {
			HttpDownload(downUrl, filename);
		}
	}

	/**
	 * 下载文件
	 * 
	 * @param downUrl
	 *            下载文件的URL地址
	 * @param filename
	 *            本地保存的文件地址
	 * @throws IOException
	 */
	public static void HttpDownload(String downUrl, String filename)
			throws IOException {
		if (downUrl != null && filename != null) {
			String filePath = filename;
			// Creates the directory part of filename before the file is opened; FileOutputStream
			// truncates any existing file.
			MCommon.CreateDir(MCommon.ExtractDir(filename));
			File fileOut = new File(filePath);
			FileOutputStream out = new FileOutputStream(fileOut);
			boolean ok = false;
			try {
				ok = HttpGet(downUrl, out);
			} finally {
				// The file is deleted when closing it fails or the read returns false.
				try {
					out.close();
				} catch (IOException e) {
					MCommon.DeleteFile(filename);
				}
			}
			if (!ok) {
				MCommon.DeleteFile(filename);
				// Failure is reported as an IOException naming the URL.
				throw new IOException("Download failed: " + downUrl);
			}
		}
	}

	/**
	 * 下载文件
	 * 
	 * @param downUrl
	 *            下载文件的URL地址
	 * @param filename
	 *            本地保存的文件地址
	 * @throws IOException
	 */
	public static void HttpDownload(String downUrl, String filename,
			IDownloadPlanCallBack onDownloadPlan) throws IOException {
		if (downUrl != null && filename != null) {
			MCommon.DeleteDir(filename);
			MCommon.CreateDir(MCommon.ExtractDir(filename));
			FileOutputStream fos = new FileOutputStream(filename, false);
			// ok starts true and only the callback-free branch can set it false, so with
			// onDownloadPlan a failed transfer is reported through onError and no IOException is
			// thrown here.
			boolean ok = true;
			try {
				if (onDownloadPlan == null)
					ok = HttpGet(downUrl, fos);
				else
					HttpGet(downUrl, fos, onDownloadPlan);
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					// A close failure deletes the file and is also passed to onError when a
					// callback is present.
					MCommon.DeleteFile(filename);
					Log.e("Error", e.getMessage());
					if (onDownloadPlan != null)
						onDownloadPlan.onError(e.getMessage());
				}
			}
			if (!ok) {
				MCommon.DeleteFile(filename);
				throw new IOException("Download failed: " + downUrl);
			}
		}
	}

	/**
	 * 通过Bitmap下载图像
	 */
	public static Bitmap getHttpBitmap(final String url) {
		// Uses a 6-second connect timeout and no read timeout; any failure, including a body
		// BitmapFactory cannot decode, yields null.
		Bitmap bitmap = null;
		try {
			URL myFileURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 通过Bitmap异步下载图像
	 */
	public static void getHttpBitmap(final Context context, final String url,
			final INotifyEvent callback) {
		// Does nothing when callback or url is null; the adapter decodes the received bytes and
		// passes the Bitmap, or null when there was no data or decoding failed, as the callback's
		// sender.
		if (callback != null && url != null) {
			final YxdExecuteHttpReqObj execObj = new YxdExecuteHttpReqObj();
			execObj.CallBack = new INotifyEvent() {
				public void exec(Object sender) {
					final YxdExecuteHttpReqObj obj = (YxdExecuteHttpReqObj) sender;
					if (obj == null) {
						callback.exec(null);
					} else {
						byte[] data = obj.resultAsBytes();
						Bitmap bitmap = data == null ? null : BitmapFactory
								.decodeByteArray(data, 0, data.length);
						callback.exec(bitmap);
					}
				}
			};
			execObj.URL = url;
			execObj.context = null;
			execObj.Owner = null;
			execObj.context = context; // Android专用
			YxdExecBase.ExecuteRequest(null, execObj, 0);
		}
	}

	/**
	 * 异步下载图像的原始数据
	 */
	public static void getHttpBitmapBuffer(final Context context,
			final String url, final INotifyEvent callback) {
		// Same flow as the asynchronous getHttpBitmap, but the raw byte array, or null, is passed
		// without decoding.
		if (callback != null && url != null) {
			final YxdExecuteHttpReqObj execObj = new YxdExecuteHttpReqObj();
			execObj.CallBack = new INotifyEvent() {
				public void exec(Object sender) {
					final YxdExecuteHttpReqObj obj = (YxdExecuteHttpReqObj) sender;
					if (obj == null) {
						callback.exec(null);
					} else {
						callback.exec(obj.resultAsBytes());
					}
				}
			};
			execObj.URL = url;
			execObj.context = null;
			execObj.Owner = null;
			execObj.context = context; // Android专用
			YxdExecBase.ExecuteRequest(null, execObj, 0);
		}
	}

}
