package phb.cet;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.NortaDor.CET.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The splash image of the start screen follows holidays, the lunar calendar, then the city.
 * The two classes are instrumented so that their clock is the host's settable one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "phb.cet.CETApp", "nortador.common.LunarCalendar" })
public class CETAppTest {

	/** The host's clock only moves forward, so each test asks for its dates in order. */
	private static int on(int y, int m, int d, int kind, int city) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, 12, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
		return CETApp.getBackgroundID(kind, city);
	}

	@Test
	public void holidaysComeFirst() {
		assertEquals(R.drawable.logon_jr_yd, on(2027, 1, 1, 0, 520100));
		assertEquals(R.drawable.logon_jr_newyear, on(2027, 2, 6, 0, 520100)); // lunar 1/1
		assertEquals(R.drawable.logon_jr_ldj, on(2027, 4, 30, 0, 520100));
		assertEquals(R.drawable.logon_jr_dwj, on(2027, 6, 8, 0, 520100)); // lunar 5/4
		assertEquals(R.drawable.logon_jr_gq, on(2027, 10, 5, 0, 520100));
	}

	@Test
	public void otherwiseGuizhouThenTheUserType() {
		assertEquals(R.drawable.logon_c_guizhou, on(2027, 3, 10, 0, 520100));
		assertEquals(R.drawable.logon_zx, on(2027, 3, 10, 4, 410100));
	}

	/** The city and user type that a login saves choose the splash image of the next start. */
	@Test
	public void theNextStartReadsBackTheSavedCityAndType() {
		CETApp app = (CETApp) RuntimeEnvironment.getApplication();
		try {
			CETApp.UserCity = 520100;
			CETApp.UserKind = 4;
			app.saveState();
			CETApp.UserCity = 0;
			CETApp.UserKind = -1;
			on(2027, 3, 10, 0, 0);
			app.onCreate();
			assertEquals(520100, CETApp.UserCity);
			assertEquals(4, CETApp.UserKind);
			assertEquals(R.drawable.logon_c_guizhou, CETApp.LogonBackgroudID);
		} finally {
			CETApp.UserCity = 0;
			CETApp.UserKind = -1;
		}
	}
}
