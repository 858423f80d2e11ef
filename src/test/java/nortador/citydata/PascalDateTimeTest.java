package nortador.citydata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Delphi date values of the message history, taken apart into date and time and put together. */
public class PascalDateTimeTest {

	@Test
	public void dateAndTimeTakenApartEncodeToTheSameValue() {
		double jan = PascalDateTime.encode(2024, 1, 15, 8, 30, 0, 0);
		assertEquals(jan, PascalDateTime.encode(PascalDateTime.decodeDate(jan), PascalDateTime.decodeTime(jan)), 1e-9);
		assertEquals(jan, PascalDateTime.DateTimeToTimeStamp(jan).toPascalDateTime(), 1e-9);
	}
}
