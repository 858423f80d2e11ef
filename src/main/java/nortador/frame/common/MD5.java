/*
 * Computes MD5 digests with MessageDigest and renders them as lowercase hexadecimal text, two
 * characters per digest byte.
 */
package nortador.frame.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5
{
	public static byte[] encode( byte[] value)
	{
		MessageDigest md;
		byte[] bs = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
			md.update(value);
			bs = md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		return bs;
	}
	
	public static String encode( String v)
	{
		// getBytes() uses the platform default charset, so non-ASCII text can hash differently on
		// another platform.
		return encodeBytes(v.getBytes());
	}
	
	public static String encodeBytes( byte[] value)
	{
		byte[] buf = MD5.encode(value);
		
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < buf.length; ++i)
		{
			tmp.append(MD5.byteToHex(buf[i], 2));
		}
		
		// 返回十六进制摘要
		return tmp.toString();
	}
	
	public static String byteToHex( byte value, int minlength)
	{
		// Masking with 0xFF turns the signed byte into 0-255, so -1 becomes ff rather than
		// ffffffff.
		String s = Integer.toHexString(value & 0xFF);
		
		if (s.length() < minlength)
		{
			// Left-pads with zeros: byte 10 gives a, padded to 0a at minlength 2, so a 16-byte
			// digest yields 32 characters.
			for (int i = 0, j = minlength - s.length(); i < j; ++i)
			{
				s = "0" + s;
			}
			return s;
		}
		else
		{
			return s;
		}
	}
	
}
