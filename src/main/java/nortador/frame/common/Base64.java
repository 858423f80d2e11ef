/*
 * Converts bytes or text to and from Base64 through the platform codec, passing text through a
 * charset that is GB2312 unless another is named. Null, empty or invalid input gives an empty
 * string or null instead of an exception.
 */
package nortador.frame.common;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编码：文本默认按 GB2312 转成字节，与服务器一致。
 */
public final class Base64 {
	private static final String DEFAULT_CHARSET = "GB2312";

	public static String encode(byte[] data) {
		if (data == null)
			return "";
		// NO_WRAP leaves out line breaks, so even a long result is one line that can be embedded
		// as is.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * 无效的 Base64 文本返回 null
	 */
	public static byte[] decode(String s) {
		if (s == null)
			return null;
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String StrToBase64(String s) {
		return StrToBase64(s, DEFAULT_CHARSET);
	}

	public static String StrToBase64(String s, String charset) {
		if (s == null || s.length() == 0)
			return "";
		try {
			return encode(s.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default charset.
			return encode(s.getBytes());
		}
	}

	/**
	 * 按 UTF-16LE（Unicode 字符串）编码
	 */
	public static String StrToUnicodeBase64(String s) {
		// Little-endian with no byte-order mark: "A" becomes the bytes 41 00 and so "QQA=".
		return StrToBase64(s, "UTF-16LE");
	}

	public static String Base64ToStr(String s) {
		return Base64ToStr(s, DEFAULT_CHARSET);
	}

	/**
	 * 空文本或无效的 Base64 文本返回 ""
	 */
	public static String Base64ToStr(String s, String charset) {
		byte[] buf = decode(s);
		if (buf == null || buf.length == 0)
			return "";
		try {
			return new String(buf, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(buf);
		}
	}
}
