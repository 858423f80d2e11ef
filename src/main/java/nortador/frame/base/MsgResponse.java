/*
 * Encodes a server result as marker word, result code, compression flag, 32-bit length and
 * payload, and decodes that layout from a MsgStream, a plain InputStream or a YxdTcpClient
 * connection. The three Load variants follow the same steps; each sets OK only after the payload
 * is read and exposes it both as raw bytes and as GB2312 text in ResultContent.
 */
package nortador.frame.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nortador.frame.common.MCommon;
import nortador.frame.net.YxdTcpClient;

/**
 * 返回流
 */
public class MsgResponse extends MsgBase {
	public boolean Zlib = false;
	public boolean OK = false;
	public int ResultCode = 0;
	public String ResultContent = "";
	private byte[] ResultBytes = null;

	public MsgResponse() {
		super();
	}

	public byte[] getResultBytes() {
		return ResultBytes;
	}

	/**
	 * 保存数据流
	 * 
	 * @param avOut
	 */
	@Override
	public void Save(MsgStream avOut) {
		WriteWord(avOut, (short) 22152);
		WriteInt(avOut, ResultCode);
		WriteBoolean(avOut, Zlib);
		if (Zlib) {
			// The length written is that of the compressed bytes, so Load reads exactly that many
			// before decompressing.
			byte[] buf = MCommon.Compress(ResultBytes);
			WriteInt(avOut, buf.length);
			avOut.Write(buf, buf.length);
		} else {
			// A null payload is written as length 0, which Load turns back into empty text and
			// null bytes.
			if (ResultBytes == null)
				WriteInt(avOut, 0);
			else {
				WriteInt(avOut, ResultBytes.length);
				avOut.Write(ResultBytes, ResultBytes.length);
			}
		}
	}

	/**
	 * 加载数据流
	 * 
	 * @param avIn
	 */
	@Override
	public void Load(MsgStream avIn) {
		try {
			int sLen;
			if (ReadWord(avIn) != 22152)
				return;
			ResultCode = ReadInt(avIn);
			Zlib = ReadBoolean(avIn);
			sLen = ReadInt(avIn);
			// A zero or negative length skips the payload and clears both result fields.
			if (sLen > 0) {
				if (Zlib)
					ResultBytes = MCommon.DeCompress(avIn.Read(sLen));
				else
					ResultBytes = avIn.Read(sLen);
				if (ResultBytes != null)
					ResultContent = new String(ResultBytes, "GB2312");
				else
					ResultContent = "";
			} else {
				ResultContent = "";
				ResultBytes = null;
			}
			OK = true;
		} catch (Exception e) {
		}
	}

	public void Load(InputStream avIn) {
		try {
			int sLen;
			if (ReadWord(avIn) != 22152)
				return;
			ResultCode = ReadInt(avIn);
			Zlib = ReadBoolean(avIn);
			sLen = ReadInt(avIn);
			if (sLen > 0) {
				if (Zlib) {
					byte[] buf = readBytes(avIn, sLen);
					ResultBytes = MCommon.DeCompress(buf);
				} else {
					ResultBytes = readBytes(avIn, sLen);
				}
				if (ResultBytes != null)
					ResultContent = new String(ResultBytes, "GB2312");
				else
					ResultContent = "";
			} else {
				ResultContent = "";
				ResultBytes = null;
			}
			OK = true;
		} catch (Exception e) {
		}
	}

	/**
	 * 加载数据流
	 * 
	 * @param tcp
	 * @param timeOut
	 */
	public void Load(YxdTcpClient tcp, int timeOut) {
		try {
			int sLen;
			// The header is read under a 5000 ms timeout; a timeOut above 1000 replaces it only
			// for the payload read below.
			tcp.setTimeOut(5000);
			InputStream avIn = tcp.getInputStream();
			if (ReadWord(avIn) != 22152)
				return;
			ResultCode = ReadInt(avIn);
			Zlib = ReadBoolean(avIn);
			sLen = ReadInt(avIn);
			System.err.println("len : " + sLen);
			if (sLen > 0) {
				if (timeOut > 1000)
					tcp.setTimeOut(timeOut);

				if (Zlib)
					ResultBytes = MCommon
							.DeCompress(tcp.receive(sLen, timeOut));
				else
					ResultBytes = tcp.receive(sLen, timeOut);
				if (ResultBytes != null)
					ResultContent = new String(ResultBytes, "GB2312");
				else
					ResultContent = "";
			} else {
				ResultContent = "";
				ResultBytes = null;
			}
			OK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void CopyResultContentToClipbrd() {
	}

	private static byte[] readBytes(InputStream in, int len) throws IOException {
		// Reads in chunks of at most 8192 bytes until len bytes arrive or the stream ends, so a
		// stream that ends early returns fewer than len bytes; len 20000 takes reads of up to
		// 8192, 8192 and 3616.
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] temp = new byte[chunk];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(temp, 0, Math.min(remaining, temp.length));
			if (n < 0)
				break;
			out.write(temp, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void setError(String errmsg) {
		// Marks a locally produced failure with code -1 and the message as content, leaving
		// ResultBytes and OK as they are.
		ResultCode = -1;
		ResultContent = errmsg;
	}

}
