/*
 * Looks places up by name and by code through CityManage and YDTCity after MpClnt.init has loaded
 * the region table.
 */
package nortador.citydata;

import static org.junit.Assert.assertEquals;

import com.cyderia.mpc.MpClnt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Place lookups once the native client has loaded the region table (MpClnt's static init). */
@RunWith(RobolectricTestRunner.class)
public class CityManageTest {

	@Test
	public void looksUpPlacesByNameAndCode() {
		// Must run before any lookup, because the tables are filled by this call.
		MpClnt.init();
		assertEquals(410100, CityManage.getCityCode("郑州市"));
		assertEquals(410000, CityManage.getProvinceCode("河南省"));
		assertEquals(410000, CityManage.getProvinceCode(410105));
		assertEquals("金水区", CityManage.getCountyName(410105));
		// YDTCity uses a four-digit code for the same city: 4101 against CityManage's 410100.
		assertEquals(4101, YDTCity.getCityCode("郑州市"));
		assertEquals("郑州市", YDTCity.getCityName(4101));
	}
}
