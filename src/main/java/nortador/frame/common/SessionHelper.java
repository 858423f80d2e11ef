/*
 * Derives a session value from SID and a time. SID goes through MCommon.StrToPascalStrByte and
 * MD5.encode, then the decimal text of avTime is appended and MD5.encode runs again; the result is
 * null when SID is null or empty.
 */
package nortador.frame.common;

public final class SessionHelper {

	public static byte[] CalSessionByte(long avTime, String SID) {
		byte[] bs = null;

		if (SID != null && SID.length() > 0) {
			byte[] rtn = MD5.encode(MCommon.StrToPascalStrByte(SID));
			bs = MD5.encode(MCommon.LinkBytes(rtn, String.valueOf(avTime)
					.getBytes()));
		}

		return bs;
	}
	
	public static String CalSession(long avTime, String SID) {
		byte[] rtn = CalSessionByte(avTime, SID);
		if(rtn != null) 
			return MCommon.PascalStrByteToStr(rtn);
		else
			return null;
	}
}
