/*
 * Serialises MsgRequest into a MsgStream and reads the bytes back field by field in little-endian
 * order. The login frame carries the user, the password, the type, the device, the flags and the
 * parameter text. The session frame carries an MD5 token in the password's place. Both frames end
 * in a checksum.
 */
package nortador.frame.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nortador.frame.common.SessionHelper;

/** The request frame that every TCP/UDP call writes (MsgRequest.Save), and its session token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsgRequestTest {

	/**
	 * After Save the position is at the end, so it is rewound to 0 before the whole frame is read
	 * out.
	 */
	private static ByteBuffer save(MsgRequest r) {
		MsgStream s = new MsgStream();
		r.Save(s);
		s.position = 0;
		return ByteBuffer.wrap(s.Read(s.getSize())).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String text(ByteBuffer b, int len) throws Exception {
		// Fields are length-prefixed GB2312 bytes, and len is that byte count.
		byte[] t = new byte[len];
		b.get(t);
		return new String(t, "GB2312");
	}

	private static int sum(byte[] bytes) {
		int s = 0;
		// Bytes are added as unsigned values (x & 0xff), which is how the checksum counts them.
		for (byte x : bytes)
			s += x & 0xff;
		return s;
	}

	@Test
	public void loginFrameCarriesUserPassParamAndVerifyCode() throws Exception {
		MsgRequest r = new MsgRequest();
		r.Time = 123456;
		r.User = "张三";
		r.Pass = "pw";
		r.RequestType = 11;
		r.DevType = (byte) -1;
		r.RequestParam = "{\"city\":\"郑州\"}";
		ByteBuffer b = save(r);

		assertEquals((short) 0x5688, b.getShort());
		assertEquals(123456, b.getInt());
		assertEquals(4, b.getShort());
		// 张三 takes 4 bytes in GB2312, two per character, so its length prefix is 4 and not 2.
		assertEquals("张三", text(b, 4));
		assertEquals(2, b.getShort());
		assertEquals("pw", text(b, 2));
		assertEquals(11, b.getInt());
		assertEquals(-1, b.get());
		assertEquals(0, b.get()); // not compressed
		assertEquals(1, b.get()); // TextEx: a 32-bit length follows
		int len = b.getInt();
		assertEquals("{\"city\":\"郑州\"}", text(b, len));
		// The checksum adds the time, the request type and the unsigned byte sums of the user, the
		// password and the parameter text.
		int expected = 123456 + 11 + sum("张三".getBytes("GB2312")) + sum("pw".getBytes("GB2312"))
				+ sum(r.RequestParam.getBytes("GB2312"));
		assertEquals(expected, b.getInt());
		// The checksum is the last field of the frame.
		assertEquals(0, b.remaining());
	}

	@Test
	public void sessionFrameSendsTheTokenInPlaceOfThePassword() throws Exception {
		MsgRequest r = new MsgRequest();
		r.Time = 99;
		r.User = "u1";
		r.RequestType = 12;
		r.ToKen = SessionHelper.CalSessionByte(r.Time, "SESSION-1");
		// The token is MD5 of the session's MD5 digest followed by the time as decimal ASCII text,
		// here "99".
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] inner = md5.digest("SESSION-1".getBytes("GB2312"));
		md5.update(inner);
		md5.update("99".getBytes("US-ASCII"));
		assertArrayEquals(md5.digest(), r.ToKen);

		ByteBuffer b = save(r);
		// The 10 bytes skipped are the magic short (2), the time (4), the user's length (2) and
		// "u1" (2).
		b.position(2 + 4 + 2 + 2);
		assertEquals(16, b.getShort());
		byte[] token = new byte[16];
		b.get(token);
		assertArrayEquals(r.ToKen, token);
		b.position(b.limit() - 4);
		// The token's bytes take the password's place in the checksum.
		assertEquals(99 + 12 + sum("u1".getBytes()) + sum(token), b.getInt());
	}
}
