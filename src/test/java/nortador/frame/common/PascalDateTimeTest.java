/*
 * Converts between Java millisecond times and Delphi day values counted from 1899-12-30, and
 * between Java times and seconds since 1970 taken in local time. The helper builds local
 * wall-clock times, so the expected values hold in any default time zone.
 */
package nortador.frame.common;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** Delphi date values as the server sends them (chat times, request stamps). */
public class PascalDateTimeTest {

	/**
	 * clear() resets every field, milliseconds included, so only the given fields are set.
	 */
	private static long local(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void convertsBetweenJavaAndDelphiTime() {
		long noon = local(2000, 1, 1, 12, 0);
		// 2000-01-01 is day 36526 after 1899-12-30, and noon adds 0.5.
		assertEquals(36526.5, PascalDateTime.encode(noon), 1e-9);
		assertEquals(noon, PascalDateTime.decode(36526.5));
		// 1899-12-30 is day 0, so 1970-01-01 is UnixDateDelta
		assertEquals(PascalDateTime.UnixDateDelta, PascalDateTime.encode(local(1970, 1, 1, 0, 0)), 1e-9);
	}

	@Test
	public void requestTimeIsSecondsSince1970InLocalTime() {
		// 1970-01-02 01:00 local is 86400 + 3600 = 90000 seconds, counted from local midnight and
		// not from UTC.
		assertEquals(86400 + 3600, PascalDateTime.encodeToUnix(local(1970, 1, 2, 1, 0)));
		// Times before 1970 give negative seconds, here one minute before.
		assertEquals(-60, PascalDateTime.encodeToUnix(local(1969, 12, 31, 23, 59)));
		assertEquals(local(2024, 2, 29, 8, 30), PascalDateTime.decodeFromUnix(PascalDateTime.encodeToUnix(local(2024, 2, 29, 8, 30))));
	}
}
