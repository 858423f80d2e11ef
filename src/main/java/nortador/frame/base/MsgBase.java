/*
 * Base for messages that encode themselves into a MsgStream; subclasses implement Save and Load
 * with these helpers. All numbers are little-endian, low byte first, and floats and doubles travel
 * as their IEEE bit patterns. Strings come in four layouts: WriteString uses the platform charset
 * with a 16-bit length, WriteText uses GB2312 with a 16-bit length, WriteTextEx adds a marker byte
 * 1 and a 32-bit length, and WriteStr writes a fixed width with no length. Readers throw
 * IOException when MsgStream.Read returns null.
 */
package nortador.frame.base;

import java.io.IOException;
import java.io.InputStream;

public abstract class MsgBase {

	public abstract void Save(MsgStream avMsg);

	public abstract void Load(MsgStream avMsg) throws IOException;

	/**
	 * Low byte first: 0x1234 is written as 34 12.
	 */
	protected void WriteWord(MsgStream avMsg, short avData) {
		byte[] tmp = new byte[2];
		tmp[0] = (byte) avData;
		tmp[1] = (byte) (avData >> 8);

		avMsg.Write(tmp, 2);
	}

	/**
	 * 按小端字节序读取一个字
	 */
	public short ReadWord(MsgStream avMsg) throws IOException {
		byte[] tmp = avMsg.Read(2);
		if (tmp == null) {
			throw new IOException();
		}
		// Masking with 0xff stops sign extension of each byte: bytes FF 7F give 0x7FFF, not
		// 0x7EFF.
		short dd = (short) ((tmp[0] & 0xff) + ((tmp[1] & 0xff) << 8));
		return dd;
	}

	public short ReadWord(InputStream avMsg) throws IOException {
		byte[] tmp = new byte[2];
		avMsg.read(tmp);
		short dd = (short) ((tmp[0] & 0xff) + ((tmp[1] & 0xff) << 8));
		return dd;
	}

	/**
	 * 写入一个字，同 WriteWord
	 */
	public final void WriteShort(MsgStream avMsg, short avData) {
		WriteWord(avMsg, avData);
	}

	/**
	 * 读取一个字，同 ReadWord
	 */
	public final short ReadShort(MsgStream avMsg) throws IOException {
		return ReadWord(avMsg);
	}

	public void WriteInt(MsgStream avMsg, int avData) {
		byte[] tmp = new byte[4];
		for (int i = 0; i < 4; i++) {
			// For example, 0x01020304 becomes 04 03 02 01.
			tmp[i] = (byte) ((avData >> (i * 8)) & 0xff);
		}
		avMsg.Write(tmp, 4);
	}

	/**
	 * 按小端字节序读取一个整数
	 */
	public int ReadInt(MsgStream avMsg) throws IOException {
		byte[] tmp = avMsg.Read(4);
		if (tmp == null) {
			throw new IOException();
		}
		int iOutcome = 0;
		for (int i = 0; i < tmp.length; i++) {
			// The masked bytes never overlap, so += acts like OR; the byte shifted by 24 carries
			// the sign, so FF FF FF FF reads as -1.
			iOutcome += (tmp[i] & 0xff) << (i * 8);
		}
		return iOutcome;
	}

	public int ReadInt(InputStream avMsg) throws IOException {
		byte[] tmp = new byte[4];
		avMsg.read(tmp);
		int iOutcome = 0;
		for (int i = 0; i < tmp.length; i++) {
			iOutcome += (tmp[i] & 0xff) << (i * 8);
		}
		return iOutcome;
	}

	protected void WriteLong(MsgStream avMsg, long avData) {
		byte[] tmp = new byte[8];
		for (int i = 0; i < 8; i++) {
			tmp[i] = (byte) ((avData >> (i * 8)) & 0xff);
		}

		avMsg.Write(tmp, 8);
	}

	protected long ReadLong(MsgStream avMsg) throws IOException {
		byte[] tmp = avMsg.Read(8);
		if (tmp == null) {
			throw new IOException();
		}
		long iOutcome = 0L;
		for (int i = 0; i < tmp.length; i++) {
			// The long cast is required: an int shift uses only the low 5 bits of the distance, so
			// byte 4 shifted by 32 would land back at bit 0.
			iOutcome += ((long) (tmp[i] & 0xff)) << (i * 8);
		}
		return iOutcome;
	}

	protected void WriteByte(MsgStream avMsg, byte avData) {
		byte[] tmp = { avData };
		avMsg.Write(tmp, 1);
	}

	protected byte ReadByte(MsgStream avMsg) throws IOException {
		byte[] tmp = avMsg.Read(1);
		if (tmp == null) {
			throw new IOException();
		}
		return tmp[0];
	}

	protected void WriteChar(MsgStream avMsg, char avData) {
		// Only the low 8 bits of the char are written; for example, 'A' is written as 41.
		WriteByte(avMsg, (byte) avData);
	}

	protected char ReadChar(MsgStream avMsg) throws IOException {
		return (char) ReadByte(avMsg);
	}

	protected void WriteBoolean(MsgStream avMsg, boolean avData) {
		if (avData) {
			WriteByte(avMsg, (byte) 1);
		} else {
			WriteByte(avMsg, (byte) 0);
		}
	}

	protected boolean ReadBoolean(MsgStream avMsg) throws IOException {
		byte i = ReadByte(avMsg);
		return (i != 0);
	}

	protected boolean ReadBoolean(InputStream avMsg) throws IOException {
		byte[] tmp = new byte[1];
		avMsg.read(tmp);
		return (tmp[0] != 0);
	}

	protected void WriteFloat(MsgStream avMsg, float avData) {

		byte[] tmp = new byte[4];

		// Stores the IEEE 754 bit pattern as a little-endian int, which ReadFloat turns back
		// through ReadInt.
		int l = Float.floatToIntBits(avData);
		for (int i = 0; i < 4; i++) {
			tmp[i] = (byte) ((l >> (i * 8)) & 0xff);
		}

		avMsg.Write(tmp, 4);
	}

	protected float ReadFloat(MsgStream avMsg) throws IOException {
		return Float.intBitsToFloat(ReadInt(avMsg));
	}

	protected void WriteDouble(MsgStream avMsg, double avData) {
		byte[] tmp = new byte[8];

		long l = Double.doubleToLongBits(avData);

		for (int i = 0; i < 8; i++) {
			tmp[i] = (byte) ((l >> (i * 8)) & 0xffl);
		}

		avMsg.Write(tmp, 8);
	}

	protected double ReadDouble(MsgStream avMsg) throws IOException {
		return Double.longBitsToDouble(ReadLong(avMsg));
	}

	protected double ReadDouble2(MsgStream avMsg) throws IOException {
		return Double.longBitsToDouble(ReadLong(avMsg));
	}

	protected void WriteString(MsgStream avMsg, String avData) {
		if (avData == null) {
			WriteWord(avMsg, (short) 0);
		} else {
			byte[] tmp = avData.getBytes();
			int l = tmp.length;
			WriteWord(avMsg, (short) l);
			avMsg.Write(tmp, l);
		}
	}

	protected String ReadString(MsgStream avMsg) throws IOException {
		// The 16-bit length is read as a signed short, and & 0xffff restores the range 0..65535.
		// For example, a stored 40000 reads as -25536 and is masked back to 40000. A null written
		// by WriteString comes back as "".
		int len = ReadWord(avMsg) & 0xffff;

		byte[] tmp = avMsg.Read(len);
		if (tmp == null) {
			throw new IOException();
		}
		if (tmp.length == 0) {
			return "";
		} else {
			return new String(tmp);
		}
	}

	protected void WriteStr(MsgStream avMsg, String avData, int slen) {
		try {
			if(avData!=null && avData.length()>0){
				byte[] tmp;
				/**
				 * 编码转换： 将GB2312编码的字节流使用8859-1转换成字符串，再以8859-1取回原始字节，
				 * 避免字节超出码表范围被替换为？符号。
				 * */
				// 转换成GB2312编码字节流
				tmp = new String(avData.getBytes("GB2312"), "ISO-8859-1")
						.getBytes("ISO-8859-1");
				// How MsgStream.Write handles an array shorter or longer than slen decides the
				// padding; an encoding exception is swallowed and nothing is written.
				avMsg.Write(tmp, slen);
			}else{
				byte[] tmp=new byte[0];
				avMsg.Write(tmp, slen);
			}
		} catch (Exception e) {
			
		}
	}

	protected String ReadStr(MsgStream avMsg, int sLen) throws IOException {
		// A non-positive width is rejected before reading; the bytes are decoded as GB2312.
		if(sLen<=0)throw new IOException();
		
		byte[] tmp = avMsg.Read(sLen);
		
		if (tmp == null) {
			throw new IOException();
		}
		
		return new String(tmp, "GB2312");	
	}

	protected void WriteText(MsgStream avMsg, String avData) {
		try{
			if (avData != null) {
				String tmp = new String(avData.getBytes("GB2312"), "ISO-8859-1");
				byte[] str = tmp.getBytes("ISO-8859-1");
				WriteWord(avMsg, (short) str.length);
				if(str.length>0)
					avMsg.Write(str, str.length);
			} else {
				WriteWord(avMsg, (short) 0);
			}
		}catch(Exception e){
			
		}
	}

	protected String ReadText(MsgStream avMsg) throws IOException {
		int slen = ReadWord(avMsg) & 0xffff;
		// A zero length yields null, so both a null and an empty string written by WriteText read
		// back as null.
		if (slen < 1)
			return null;
		byte[] tmp = avMsg.Read(slen);
		if (tmp == null) {
			throw new IOException();
		}

		return new String(tmp, "GB2312");
	}
	
	protected void WriteTextEx(MsgStream avMsg, String avData) {
		try{
			WriteByte(avMsg, (byte)1);
			
			if (avData != null) {
				String tmp = new String(avData.getBytes("GB2312"), "ISO-8859-1");
				byte[] str = tmp.getBytes("ISO-8859-1");
				WriteInt(avMsg, str.length);
				if(str.length>0)
					avMsg.Write(str, str.length);
			} else {
				WriteInt(avMsg, 0);
			}
		}catch(Exception e){
			
		}
	}

	protected String ReadTextEx(MsgStream avMsg) throws IOException {
		int slen;
		// A leading byte 1 selects the 32-bit length written by WriteTextEx. Any other byte is
		// un-read by stepping position back, and the data is parsed with a WriteText-style 16-bit
		// length; for example, 05 00 gives length 5.
		if(ReadByte(avMsg)==1){			
			slen = ReadInt(avMsg);
		}else{
			avMsg.position--;
			slen = ReadWord(avMsg) & 0xffff;
		}
		
		if (slen < 1)
			return null;
		byte[] tmp = avMsg.Read(slen);
		if (tmp == null) {
			throw new IOException();
		}

		return new String(tmp, "GB2312");
	}
}
