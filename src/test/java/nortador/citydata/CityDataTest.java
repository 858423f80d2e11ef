/*
 * Checks the packing of six-digit region codes into province, city and county bytes, and the round
 * trip back, including codes whose lower parts are zero.
 */
package nortador.citydata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Place ids cross the native boundary encoded as (province<<16)|(city<<8)|county. */
public class CityDataTest {

	@Test
	public void encodesAndDecodesSixDigitCodes() {
		assertEquals((11 << 16) | (1 << 8) | 5, CityData.getEncodeID(110105));
		assertEquals(110105, CityData.getDecodeID(CityData.getEncodeID(110105)));
		assertEquals(410100, CityData.getDecodeID(CityData.getEncodeID(410100)));
		// For 410000 the city and county parts are 0, so only 41<<16 = 0x290000 is left.
		assertEquals(0x290000, CityData.getEncodeID(410000));
	}
}
