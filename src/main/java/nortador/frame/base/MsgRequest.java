/*
 * Serializes a client request into a MsgStream and parses it back, using the write and read
 * helpers inherited from MsgBase. Save and Load use the same field order: marker word, Time, User,
 * password (or, on save, a token), RequestType, DevType, compression flag, parameter text and a
 * trailing checksum from CalVerifyCode, which Verify recomputes to check a loaded request.
 */
package nortador.frame.base;

import nortador.frame.common.MCommon;
import nortador.frame.common.PascalDateTime;

/**
 * 请求流
 */
public class MsgRequest extends MsgBase {

	public int Time = 0;

	/**
	 * 操作码
	 */
	public int RequestType = 0;
	/**
	 * 验证码
	 */
	public int VerifyCode = 0;
	public byte DevType = (byte) 2;
	public boolean Zlib = false;
	public boolean OK = false;
	public String User = "";
	public String Pass = "";
	public byte[] ToKen = null;
	/**
	 * 请求参数包 
	 */
	public String RequestParam = "";

	public MsgRequest() {
		super();
	}

	/**
	 * 保存数据流
	 */
	@Override
	public void Save(MsgStream avOut) {
		// Computed before anything is written, so the value placed last on the stream matches the
		// fields saved with it.
		VerifyCode = CalVerifyCode();

		WriteWord(avOut, (short) 22152);
		WriteInt(avOut, Time);
		WriteText(avOut, User);
		// With a token, its raw bytes behind a 16-bit length take the place of the password text.
		if (ToKen == null)
			WriteText(avOut, Pass);
		else {
			WriteWord(avOut, (short) ToKen.length);
			avOut.Write(ToKen, ToKen.length);
		}
		WriteInt(avOut, RequestType);
		WriteByte(avOut, DevType);
		WriteBoolean(avOut, Zlib);
		if (Zlib) {
			byte[] buf = MCommon.CompressDataToStr(RequestParam);
			// The extension byte 1 tells Load that a 32-bit length follows instead of a 16-bit
			// one.
			WriteByte(avOut, (byte) 1);// 扩展类型
			WriteInt(avOut, buf.length);
			avOut.Write(buf, buf.length);
		} else
			WriteTextEx(avOut, RequestParam);
		WriteInt(avOut, VerifyCode);
	}

	/**
	 * 加载数据流
	 */
	@Override
	public void Load(MsgStream avIn) {
		// Stays false unless every field through the checksum was read; a wrong marker word or any
		// exception leaves it false.
		OK = false;
		try {
			if (ReadWord(avIn) != 22152)
				return;
			Time = ReadInt(avIn);
			User = ReadText(avIn);
			Pass = ReadText(avIn);
			RequestType = ReadInt(avIn);
			DevType = ReadByte(avIn);
			Zlib = ReadBoolean(avIn);
			if (Zlib) {
				int len = 0;
				// A first byte of 1 marks a 32-bit length; any other value is stepped back over
				// and re-read as the start of a 16-bit length, so both layouts parse.
				if (ReadByte(avIn) == 1)
					len = ReadInt(avIn);
				else {
					avIn.position--;
					len = (int) ReadWord(avIn);
				}
				RequestParam = MCommon.DeCompressDataToStr(avIn.Read(len));
			} else {
				RequestParam = ReadTextEx(avIn);
			}
			VerifyCode = ReadInt(avIn);
			OK = true;
		} catch (Exception e) {
		}
	}

	public boolean Verify() {
		long date = PascalDateTime.encodeToUnix(System.currentTimeMillis());// 当前时间
		// Time may differ by at most 86400 units either way from what PascalDateTime.encodeToUnix
		// gives for the current clock.
		long rValue = 24 * 60 * 60;
		return ((Math.abs(date - Time) <= rValue) && (CalVerifyCode() == VerifyCode));
	}

	public int CalVerifyCode() {
		// Adds every byte of the text fields to Time + RequestType. Strings are encoded as GB2312
		// and mapped one byte per char by ISO-8859-1, so each char is 0..255 and only its low byte
		// counts: User "ab" adds 97 + 98 = 195. Sums wrap on int overflow, and an encoding failure
		// yields 0.
		int rtn = Time + RequestType;
		try {
			String str;
			if ((User != null) && (User.length() > 0)) {
				str = new String(User.getBytes("GB2312"), "ISO-8859-1");
				for (int index = 0; index < str.length(); index++) {
					int ch = (int) str.charAt(index);
					rtn += (ch & 0xff) + ((ch >> 8) & 0xff);
				}
				str = null;
			}

			if (ToKen == null) {
				if ((Pass != null) && (Pass.length() > 0)) {
					str = new String(Pass.getBytes("GB2312"), "ISO-8859-1");
					for (int index = 0; index < str.length(); index++) {
						int ch = (int) str.charAt(index);
						rtn += (ch & 0xff) + ((ch >> 8) & 0xff);
					}
					str = null;
				}
			} else {
				str = new String(ToKen, "ISO-8859-1");
				for (int index = 0; index < ToKen.length; index++) {
					int ch = (int) str.charAt(index);
					rtn += (ch & 0xff) + ((ch >> 8) & 0xff);
				}
				str = null;
			}

			if ((RequestParam != null) && (RequestParam.length() > 0)) {
				str = new String(RequestParam.getBytes("GB2312"), "ISO-8859-1");
				for (int index = 0; index < str.length(); index++) {
					int ch = (int) str.charAt(index);
					rtn += (ch & 0xff) + ((ch >> 8) & 0xff);
				}
			}
		} catch (Exception e) {
			rtn = 0;
		}
		return rtn;
	}

	public byte[] getBytes() {
		MsgStream s = new MsgStream();
		Save(s);
		return s.getBytes();
	}

	public String getData() {
		MsgStream s = new MsgStream();
		Save(s);
		return s.getData();
	}
}
